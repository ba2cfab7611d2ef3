/*
 * Limits the digits after the decimal point in one EditText as the user types. afterTextChanged
 * cuts the text to at most precision characters from the point on, counting the point itself, then
 * writes the result back. It remembers what it wrote so the change event caused by that write
 * stops at once.
 */
package com.ixnezo.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 用于过滤{@link EditText}中的多余小数位数
 */
public class DecimalTextWatcher implements TextWatcher {
	private String setString = "";
	private EditText editText;
	private int precision = 2;
	
	/**
	 * @param editText 用于输入小数的EditText
	 */
	public DecimalTextWatcher(EditText editText) {
		this.editText = editText;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public void setPrecision(int precision) {
		// 为了便于处理，将小数点本身也算了进去。即使用户不指定，默认值也为1
		precision++;
		// Example: setPrecision(2) stores 3, which keeps two digits. An argument of 0 or less
		// stores 2, which keeps one digit, the same as the default.
		this.precision = precision <= 1 ? 2 :  precision;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String temp = s.toString(); 
		if(temp.equals(setString)){
			//当设置输入框内容的时候，会再次触发，为了避免死循环，需要判定
			return;
		}
		if(temp.isEmpty()){
			//不允许出现空值
			return;
		}
		// Example with stored precision 3: in "3.456" the point is at index 1 and cut is 4, which
		// exceeds 3, so "3.45" is kept. "3.4" is left as it is.
		if (temp.contains(".")) { 
			//找出小数点的位置
			int index = temp.indexOf(".");
			//小数点后还有n位
			int cut = temp.length()-index;
			//超过允许的位数
			if (cut > precision) {
				//截去多余的位数
				temp = temp.substring(0, index + precision);
				//设置标志值
				setString = temp;
				editText.setText(temp); 
				editText.setSelection(temp.length()); //光标移到最后 
			}
		}
	}
}
