/*
 * Sets up a countdown timer screen that drives OffService through its static instance. The
 * checkbox starts or cancels the timer, the time text opens a wheel picker of minutes, and the OK
 * button closes the picker and hands the choice to the service. minutes is shared by these
 * handlers, with 0 meaning no choice yet, and every call into the service is skipped while
 * OffService.instance is null.
 */
package cn.jaldator.music.More;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jaldator.framework.library.utils.AdvView;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.framework.library.widget.Wheel.ArrayWheelAdapter;
import cn.jaldator.framework.library.widget.Wheel.OnWheelChangedListener;
import cn.jaldator.framework.library.widget.Wheel.WheelView;
import cn.jaldator.music.R;
import cn.jaldator.service.OffService;

import com.baidu.mobstat.StatService;

public class MoreOffActivity extends Activity {
   private Activity   activity;
   private BackButtonBinder   helper;
   private CheckBox   switchBox;
   /**
    * Picker values run from 10 to 60 in steps of 5; the field stays 0 until one is picked.
    */
   private int        minutes;
   private TextView   timeText;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.more_off_view);
      new AdvView(this).showAdv();
      this.helper = new BackButtonBinder(this);
      this.helper.bindGoBack();
      activity = this;
      switchBox = (CheckBox)this.activity.findViewById(R.id.checkBox_switch);
      timeText = (TextView)this.activity.findViewById(R.id.textView_time);

      switchBox.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // minutes stays 0 until the wheel moves or OK is pressed in the picker; 0 is the 10
            // the wheel shows first.
            if (minutes == 0) {
               minutes = 10;
            }
            // Without the service, a click changes only the checkbox's own checked state.
            if (OffService.instance == null) {
               return;
            }
            OffService.instance.setMinutes(minutes);
            if (switchBox.isChecked()) {
               OffService.instance.startTimer();
            }
            else {
               OffService.instance.cancelTimer();
            }
         }
      });
      timeText.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            showTimePicker();
         }
      });
      // Restores the switch and shows the remaining time with a seconds suffix, whereas picks are
      // shown in minutes.
      if (OffService.instance != null) {
         switchBox.setChecked(OffService.instance.timerRunning);
         this.timeText.setText(OffService.instance.getRemainingTime() + "秒");
      }
   }

   public void showTimePicker() {
      final WheelView wheelOne = (WheelView)this.activity.findViewById(R.id.wheelView);
      final WheelView wheelTwo = (WheelView)this.activity.findViewById(R.id.wheelView2);
      final WheelView wheelThree = (WheelView)this.activity.findViewById(R.id.wheelView3);
      // Only the first wheel is used; the layout's other two are hidden.
      wheelTwo.setVisibility(View.GONE);
      wheelThree.setVisibility(View.GONE);
      final LinearLayout layout = (LinearLayout)this.activity.findViewById(R.id.select_type_layout);
      Button okButton = (Button)this.activity.findViewById(R.id.button_type_ok);
      layout.setVisibility(View.VISIBLE);

      // Choices map to wheel indexes as (minutes - 10) / 5; for example, 25 minutes is index 3.
      final String[] times = {"10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60"};
      wheelOne.setVisibleItems(5);
      wheelOne.setAdapter(new ArrayWheelAdapter<String>(times));
      // The listener fires only on a change, so the wheel starts at the current minutes; an
      // untouched wheel leaves minutes at 0 until a value is picked.
      wheelOne.setCurrentItem(minutes == 0 ? 0 : (minutes - 10) / 5);
      final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
         public void onChanged(WheelView wheel,
             int oldValue, int newValue) {
            // Every move writes minutes and the label at once, before OK is pressed.
            MoreOffActivity.this.minutes = Integer.valueOf(times[newValue]);
            MoreOffActivity.this.timeText.setText(minutes + "分钟");
         }
      };
      wheelOne.addChangingListener(changedListener);

      okButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            layout.setVisibility(View.GONE);
            wheelTwo.setVisibility(View.GONE);
            wheelThree.setVisibility(View.GONE);

            // OK without a pick falls back to 10 and shows it.
            if (MoreOffActivity.this.minutes == 0) {
               MoreOffActivity.this.minutes = 10;
               MoreOffActivity.this.timeText.setText(minutes + "分钟");
            }
            if (OffService.instance != null) {
               OffService.instance.setMinutes(minutes);
            }
            // The timer is restarted with the new minutes only while the switch is on; otherwise
            // the value waits for the next switch click.
            if (OffService.instance != null && MoreOffActivity.this.switchBox.isChecked()) {
               OffService.instance.startTimer();
            }
            // Each showTimePicker call adds a new listener, so removing it here keeps a later
            // opening from leaving a second one that also writes minutes.
            wheelOne.removeChangingListener(changedListener);
         }
      });
   }

   @Override
   public void onResume() {
      super.onResume();
      StatService.onResume(activity);
   }

   @Override
   public void onPause() {
      super.onPause();
      StatService.onPause(activity);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }
}
