/*
 * Declares one private native method that takes three strings and returns a string.
 */
package cn.jaldator.framework.library.net;

public class Downloader {

    private native static String stringFromJNI(String userkey, String userpass, String ck);

}
