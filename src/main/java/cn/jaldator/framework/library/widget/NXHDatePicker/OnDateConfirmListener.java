/*
 * Callback receiving the year, month and day DatePicker holds when confirmed.
 */
package cn.jaldator.framework.library.widget.NXHDatePicker;

public abstract class OnDateConfirmListener
{
    public abstract void onConfirm(int year, int month, int day);
}
