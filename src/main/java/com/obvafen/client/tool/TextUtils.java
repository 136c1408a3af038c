/*
 * Turns @mentions in a text into clickable spans on a TextView that report the clicked mention to
 * a callback.
 */
package com.obvafen.client.tool;

import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class TextUtils {
	public interface MentionClickableSpanCallback {
		void onLinkClicked(String mentionText);
	}
	
	public static class MentionClickableSpan extends ClickableSpan {
		private String text;
		private MentionClickableSpanCallback listener;
		public MentionClickableSpan(String text, MentionClickableSpanCallback listener){
			this.text = text;
			this.listener = listener;
		}
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}
		
		@Override public void onClick(View widget) { 
			listener.onLinkClicked(text);
		}
	}
	
	public static final void makeMentionLinksClickable(String text, TextView tv, MentionClickableSpanCallback listener){
		if(!android.text.TextUtils.isEmpty(text) && tv != null && listener != null){
			int lastMatchIndex = 0;
			SpannableString spanStr = new SpannableString(text);
			// Tokens are split on whitespace, so punctuation stays in a token: "@ann," is linked
			// and reported with its comma.
			List<String> mentions = Arrays.asList(text.split("\\s+"));
			for (String mention : mentions) {
				if(isMentionLinkValid(mention)){
					// Searching from lastMatchIndex maps repeated mentions to successive
					// occurrences, so "@ann hi @ann" links offsets 0 and 8.
					int start = text.indexOf(mention, lastMatchIndex);
					if(start > -1){
						ClickableSpan clickableSpan = new MentionClickableSpan(mention, listener);
						spanStr.setSpan(clickableSpan, start, start + mention.length(), 0);
						lastMatchIndex = start + mention.length();
					}
				}
			}
			// Without this movement method the spans would not receive clicks.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setText(spanStr, TextView.BufferType.SPANNABLE);
		}
	}
	
	public static boolean isMentionLinkValid(String mention){
		// Needs at least four characters, an @ and then a letter: "@abc" passes, while "@ab" and
		// "@1bc" fail.
		return !android.text.TextUtils.isEmpty(mention) && mention.length() >= 4 && mention.startsWith("@") && Character.isLetter(mention.charAt(1));
	}
}
