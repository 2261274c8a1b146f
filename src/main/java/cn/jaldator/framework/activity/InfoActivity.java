/*
 * Marks info screens with BasicActivity's start-up, lifecycle and abstract hooks unchanged.
 */
package cn.jaldator.framework.activity;

public abstract class InfoActivity extends BasicActivity{
}
