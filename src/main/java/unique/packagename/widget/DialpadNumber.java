/*
 * An editable dial-pad number field that reformats its content on every change while keeping the
 * cursor where the user left it. A TextWatcher installed in initialise saves the selection and
 * length before each change. After the change it either formats the whole number for the user's
 * country (outside edit mode) or only strips unsupported characters (in edit mode), then shifts
 * the selection by the change in length. A touch turns edit mode on and shows the cursor.
 * checkLengthText turns it off when the field is empty, holds a single space, or has the cursor at
 * the end. Text size switches between two dimensions at ten characters.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.sip.PhoneNumberVippie;

public class DialpadNumber extends MainEditText {


	 private TextWatcher mTextWatcher;
	 /**
	  * Also drives cursor visibility through setIsEditMode; false makes the watcher apply full
	  * country formatting.
	  */
	 private boolean isEditMode = false;

	public DialpadNumber(Context context) {
		super(context);
		initialise();

	}

	public DialpadNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	public DialpadNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DialpadNumber(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initialise();
	}

	protected void initialise() {
			
		// The selection save-and-restore steps in setText, the watcher and
		// makeEditableWhitCursorPosition run only while the text is selectable.
		this.setTextIsSelectable(true);

		mTextWatcher = getNewTextWatcher();
		this.addTextChangedListener(mTextWatcher);

		// Returning false leaves the event to normal handling, so the tap still places the cursor.
		this.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// When touch, view is in edit mode.
					setIsEditMode(true);
					return false;
					
				}
			});
		// Start as regular.
		setIsEditMode(false);

	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {

		// If text is null;
		if (text == null) {
			super.setText(text, type);
			return;
		}
		
		
		setupTextSize(text);
		
		int selectionStart 	= -1;
		int selectionEnd 	= -1;
		int lenghtStart 	= -1;
		if(isTextSelectable()){
			
			selectionStart = this.getSelectionStart();
			selectionEnd = this.getSelectionEnd();
			lenghtStart = getText().length();
			
		}
		super.setText(text, type);
		
		if(isTextSelectable()){
				
			// Keeps the cursor the same distance from the end. Example: old text of length 5 with
			// the cursor at 5, new text of length 7, gives offset -2 and moves the cursor to 7.
			int offset = lenghtStart  - text.length();
			makeSelectionPosition(getText(), selectionStart - offset, selectionEnd - offset);
		}
	}
	
	private void setupTextSize(CharSequence text){
		
		if(text.length() < 10){
			// Fewer than 10 characters use the big size; 10 or more use the small one.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.dialpad_size_text_big));
		}else{
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.dialpad_size_text_small));
		}
	}
	
	/**
	 * Clamps both ends into 0..length so setSelection never gets an out-of-range index. On a
	 * 6-character text, 9 becomes 6 and -2 becomes 0.
	 */
	private void makeSelectionPosition(CharSequence text, int selectionStart, int selectionEnd){
		
		if(selectionStart > text.length()){
			selectionStart = text.length();
		}
		if(selectionEnd > text.length()){
			selectionEnd = text.length();
		}
		
		if(selectionStart < 0){
			selectionStart = 0;
		}
		
		if(selectionEnd < 0){
			selectionEnd = 0;
		}
		
		this.setSelection(selectionStart, selectionEnd);
	}
	
	@Override
	public void append(CharSequence text, int start, int end) {

		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();


		// Puts the whole text in place of the selected digits instead of at the end of the field.
		String str = this.getText().toString().substring(selectionStart,
				selectionEnd);

		String newText = this.getText().toString().replace(str, "");
		// Replaces the selected range with the new text. With "1234", "23" selected and "9"
		// appended, the result is "194". The edit then runs through the watcher.
		this.getText().replace(selectionStart, selectionEnd, text);	
				
		setupTextSize(this.getText());
		
	}
	 
	private void formatNumber(Editable editable){
		
		// Outside edit mode the whole content is replaced by the country-formatted number. In edit
		// mode only unsupported characters are removed.
		if(isEditMode() == false){
			String coutryCode = VippieApplication.getSettings().getCoutryCode();
			String formatNumber = PhoneNumberVippie.formatNumber(editable.toString(), coutryCode);				
			editable.clear();
			editable.append(formatNumber);
		}else{	
			makeEditableWhitCursorPosition(editable);			
		}
	}
	
	/**
	 * Normalizes the number and keeps the cursor position.
	 *
	 * @param editable
	 */
	private void makeEditableWhitCursorPosition(Editable editable) {
		int selectionStart 	= -1;
		int selectionEnd 	= -1;
		int lenghtStart 	= -1;
		
		if(isTextSelectable()){
			
			selectionStart = this.getSelectionStart();
			selectionEnd = this.getSelectionEnd();
			lenghtStart = getText().length();
			
		}
		
		String text = normalize(editable.toString());
		editable.clear();
		editable.append(text);
		
		if(isTextSelectable()){

			// Uses the same length-difference shift as setText to restore the cursor after
			// normalizing.
			int offset = lenghtStart  - editable.length();
			makeSelectionPosition(editable, selectionStart - offset, selectionEnd - offset);
		}
	}
	
		private void setIsEditMode(boolean isEditMode){
			
			this.setCursorVisible(isEditMode);
			this.isEditMode = isEditMode;
		}
		
		public boolean isEditMode(){
			
			return this.isEditMode;
		}
		
		private TextWatcher getNewTextWatcher(){
			
			return new TextWatcher() {
				
				int selectionStart 	= -1;
				int selectionEnd 	= -1;
				int lenghtStart 	= -1;
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					if(s != null){
						setupTextSize(s);
						if(isTextSelectable()){

							selectionStart = DialpadNumber.this.getSelectionStart();
							selectionEnd = DialpadNumber.this.getSelectionEnd();
							lenghtStart = getText().length();
						}
					}
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					
					// Detaching the watcher keeps the clear and append below from re-entering
					// afterTextChanged. It is reattached at the end.
					removeTextChangedListener(mTextWatcher);
					if(editable != null){						
						formatNumber(editable);
						checkLengthText(editable);
						if(isTextSelectable()){
						
							// Uses the values saved in beforeTextChanged, so the cursor keeps its
							// distance from the end across formatting.
							int offset = lenghtStart  - editable.length();
							makeSelectionPosition(editable, selectionStart - offset, selectionEnd - offset);
						}
					}
					addTextChangedListener(mTextWatcher);
				}
			};
		}
		
		private void checkLengthText(Editable editable){

			if(editable.length() == 0){
			
				setIsEditMode(false);
			}
			
			if(editable.length() == 1 && editable.toString().startsWith(" ")){
				
				setIsEditMode(false);
			}
			
			if(this.isTextSelectable()){

				// A cursor at the end leaves edit mode, so the next change reformats the whole
				// number.
				if(editable.length() == getSelectionStart()){

					setIsEditMode(false);
				}
			}
		}
		
		/**
		 * Keeps digits, '*', '#' and spaces. Any '+' anywhere yields one leading '+', so "1+(23)"
		 * becomes "+123".
		 */
		private String normalize (String number){
			if (number.contains("+")){
				return "+" + number.replaceAll("[^0-9*#\\u0020]", "");				
			} else {
				return number.replaceAll("[^0-9*#\\u0020]", "");
			}				
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			
			// Resizes after the key is handled, so the size matches the text the key produced.
			boolean ret = super.dispatchKeyEvent(event);
			setupTextSize(getText());			
			return ret;
		}
}
