/*
 * Shows the AFP/β-HCG guide text and a two-field calculator. Text watchers copy each field's
 * trimmed text into afpValue and hcgValue. On the button, calculate checks those copies for
 * emptiness, parses the fields, and passes 1 or 2 to showBabyResult on the host, which must be a
 * ToolActivityBaby. Missing, unparsable or unmatched input shows a toast instead.
 */
package cn.jaldator.music.Tools;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.music.R;

public class ToolActivityTSFragment extends Fragment{

	/**
	 * Null until the AFP field is first edited. It is used only for the empty check, not for the
	 * number itself.
	 */
	private String afpValue;
	private String hcgValue;
	private TextView tipsText;
	private final String tipsContent = "AFP为甲型胎儿蛋白\nβ-HCG为人类绒毛促性腺激素\n当AFP值<1,且HCG值>0.5时:有95%的可能是女宝宝\n当AFH值>1,且HCG值<0.5时:有95%的可能是男宝宝\n当0.5<HCG值\t<1,需看AFP值:\n当AFH值>1,可能是男宝宝\n当AFP值<1,可能是女宝宝\n两个值都>1时,可能是男宝宝\n两个值都<1时,可能是女宝宝";
	private Button calculateButton;
	private EditText afpEdit;
	private EditText hcgEdit;
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment framework adds the returned
		// view itself.
		rootView = inflater.inflate(R.layout.fragment_tangshi_view, container,false);
		bindViews();
		bindListeners();
		return rootView;
	}

	private void bindViews() {
		tipsText = (TextView)rootView.findViewById(R.id.tangshi_tips);
		tipsText.setText(tipsContent);
		calculateButton = (Button)rootView.findViewById(R.id.js_button);
		afpEdit = (EditText)rootView.findViewById(R.id.AFPedit);
		hcgEdit = (EditText)rootView.findViewById(R.id.HCGedit);
	}

	private void bindListeners() {
		calculateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calculate();
			}
		});
		afpEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Both onTextChanged and afterTextChanged store the same trimmed text, so the
				// field always ends with the latest content.
				afpValue = s.toString().trim();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				afpValue = s.toString().trim();
			}
		});
		hcgEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				hcgValue = s.toString().trim();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				hcgValue = s.toString().trim();
			}
			
		});
	}

	private void calculate() {
		// A field holding only spaces trims to an empty string and counts as empty here.
		if(afpValue!=null&&afpValue.length()>=1){
			if(hcgValue!=null&&hcgValue.length()>=1){
				float afp;
				float hcg;
				try{
					// The numbers are re-read from the fields, not from the watched copies; both
					// hold the same trimmed text.
					afp = Float.parseFloat(afpEdit.getText().toString().trim());
					hcg = Float.parseFloat(hcgEdit.getText().toString().trim());
				}catch(NumberFormatException e){
					AppUtils.showToast(getActivity(), "请输入有效的数值");
					return;
				}
				// Branches are tried top to bottom, and the first match wins. AFP 0.8 with HCG 0.7
				// gives 2. AFP 1.2 with HCG 0.3 gives 1. AFP 1.5 with HCG 1.5 falls through to the
				// afp>1&&hcg>1 branch and gives 1. AFP 0.8 with HCG 0.5 reaches afp<1&&hcg<1 and
				// gives 2.
				if(afp<1&&hcg>0.5){
					((ToolActivityBaby)getActivity()).showBabyResult(2);
				}else if(afp>1&&hcg<0.5){
					((ToolActivityBaby)getActivity()).showBabyResult(1);
				}else if(hcg>0.5&&hcg<1){
					// Here hcg is above 0.5, so any afp below 1 was already taken by the first
					// branch. When afp is exactly 1, neither inner test matches and the
					// out-of-range message is shown.
					if(afp>1){
						((ToolActivityBaby)getActivity()).showBabyResult(1);
					}else if(afp<1){
						((ToolActivityBaby)getActivity()).showBabyResult(2);
					}else{
						AppUtils.showToast(getActivity(), "您输入的值不在范围内");
					}
				}else if(afp>1&&hcg>1){
					((ToolActivityBaby)getActivity()).showBabyResult(1);
				}else if(afp<1&&hcg<1){
					((ToolActivityBaby)getActivity()).showBabyResult(2);
				}else{
					// Reached when a value sits exactly on a boundary that no branch covers. For
					// example, AFP 1 with HCG 2 fails every test.
					AppUtils.showToast(getActivity(), "您输入的值不在范围内");
				}
			}else{
				AppUtils.showToast(getActivity(), "β-HCG值不能为空");
			}
		}else{
			AppUtils.showToast(getActivity(), "AFP值不能为空");
		}
	}

}
