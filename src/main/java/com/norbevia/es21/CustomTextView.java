/*
 * Shrinks the text size in one-pixel steps until the text fits on one line within the view's width
 * minus padding. The size never goes below a floor of 1dp in pixels or above the size the view was
 * inflated with. A refit runs when the text changes, the width changes, or the view is measured.
 * The setters only change the bounds; the new bounds take effect at the next refit.
 */
package com.norbevia.es21;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class CustomTextView extends TextView {
	private float minTextSize;
	private float maxTextSize;

	public CustomTextView(Context context) {
		super(context);
		init();
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		maxTextSize = getTextSize(); // 현재 인플레이트 될 때 지정된 사이즈로 초기화
		minTextSize = convertToPx(1); // dp -> px
	}

	public int convertToPx(int dp) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel; at density 2.75, 1 * 2.75 + 0.5 = 3.25, giving 3 px.
		int px = (int) (dp * scale + 0.5f);

		return px;
	}

	// 텍스트를 감싸는 레이아웃 사이즈가 변할 때마다 자식인 텍스트뷰의 텍스트의 크기도 같이 변하게 하는 메소드
	// 이 메소드가 주요
	private void refitText(String text, int textWidth) {
		// Before the first layout the width is 0, so nothing is resized until a measure or size
		// change supplies a width.
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft()
					- this.getPaddingRight();
			float trySize = maxTextSize;

			// Each refit starts again from the maximum, so text that was shrunk can grow back when
			// it gets shorter or the view gets wider.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
			// measureText uses the paint's current size, which setTextSize updates, so each pass
			// measures at the size just tried.
			while ((trySize > minTextSize)
					&& (this.getPaint().measureText(text) > availableWidth)) {
				trySize -= 1;
				if (trySize <= minTextSize) {
					trySize = minTextSize;
					break;
				}
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
			}
			// Also applies the clamped minimum, because the break above skips the setTextSize
			// inside the loop.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		refitText(text.toString(), this.getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The raw size from the spec is used whatever its mode.
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		refitText(this.getText().toString(), parentWidth);
	}

	public float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Takes raw pixels, not dp.
	 */
	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
	}
}
