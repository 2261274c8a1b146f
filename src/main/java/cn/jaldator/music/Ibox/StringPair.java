/*
 * Holds two strings fixed at construction and exposes them through read-only getters.
 */
package cn.jaldator.music.Ibox;

public class StringPair {
    private String first;
    private String second;

    public StringPair(String first,String second){
        this.first = first;
        this.second = second;
    }

    public String getFirst(){
        return first;
    }

    public String getSecond(){
        return second;
    }
}
