/*
 * Turns marker text into inline images. A regular expression finds markers in a string, and each
 * matched text is used as the exact name of a static field on R.drawable, read by reflection to
 * get a resource id. An ImageSpan with that image is then set over the matched characters.
 * getExpressionString compiles the pattern case-insensitively and drives the recursive
 * dealExpression, where a missing field ends the remaining scan. The txtToFace overloads loop over
 * every match and log a failing match without stopping. The String overloads build a new
 * SpannableString, while the SpannableString overloads add spans to the instance passed in.
 */
package com.selvono.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.selvono.utils.LogUtil;
import com.selvono.xsimple.crm.formal.R;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情解析工具类
 **/
public class ExpressionUtil {

	/**
	 * 对spanableString进行正则判断，如果符合要求，则以表情图片代替
	 * 
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws NumberFormatException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void dealExpression(Context context,SpannableString spannableString, Pattern patten, int start) throws Exception {
		// Each call builds a fresh matcher that rescans from index 0 and skips matches that begin
		// before start; it sets one span and leaves the rest to a recursive call. With a pattern
		// matching [x] and [y], the text "a[x]b[y]" gets a span over 1..4 and then recurses with
		// start 4, which skips [x] and covers 5..8.
		Class<R.drawable> c = R.drawable.class;
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}
			// The matched text must equal a declared field name. Otherwise NoSuchFieldException
			// leaves this method and its callers, so later markers get no span while earlier ones
			// keep theirs.
			Field field = c.getDeclaredField(key);
			int resId = Integer.parseInt(field.get(null).toString());
			// A zero id is treated as having no image, and the scan moves on to the next match.
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			Drawable drawable = null;
			// A failure while building or sizing the drawable is only logged; the span below is
			// still created with whatever drawable was obtained.
			try {
				drawable = new BitmapDrawable(bitmap);
				drawable.setBounds(0,0, bitmap.getWidth(), bitmap.getHeight());
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			ImageSpan imageSpan = new ImageSpan(drawable);
			int end = matcher.start() + key.length();
			// With INCLUSIVE_EXCLUSIVE, text inserted at the marker's start joins the span and
			// text inserted at its end does not.
			spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// Recursion stops once the span reaches the end of the text, because no later match
			// can start there.
			if (end < spannableString.length()) {
				dealExpression(context,spannableString, patten, end);
			}
			// The recursive call has already handled everything after this span, so this loop must
			// not go on.
			break;
		}
	}

	public static SpannableString getExpressionString(Context context,String str, String zhengze) {
		if(str == null) str = "";
		SpannableString spannableString = new SpannableString(str);
		// The pattern is case-insensitive here, unlike txtToFace, which compiles it with default
		// flags.
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		try {
			dealExpression(context,spannableString, sinaPatten, 0);
		} catch (Exception e) {
			LogUtil.w("dealExpression", "exeption", e);
		}
		return spannableString;
	}
	
	public static SpannableString txtToFace(Context context, String messageContent, String pattern) {
		return txtToFace(context, messageContent, pattern, 0, 0);
	}
	
	public static SpannableString txtToFace(Context context, SpannableString messageContent, String pattern) {
		return txtToFace(context, messageContent, pattern, 0, 0);
	}

	public static SpannableString txtToFace(Context context, String messageContent, String pattern, int wight, int height) {
		if (messageContent == null)
			messageContent = "";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(messageContent);
		SpannableString spannableString = new SpannableString(messageContent);
		// Each match is handled on its own: any exception for one match, such as an unknown field
		// name, is logged and the loop continues with the next.
		while (m.find()) {
			try {
				Class<R.drawable> c = R.drawable.class;
				String str = m.group();
				int resId = Integer.parseInt(c.getDeclaredField(str).get(null).toString());
				Drawable d = context.getResources().getDrawable(resId);
				d.setBounds(0, 0, wight, height);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				// With a zero width or height, the sized drawable above is discarded. The span is
				// instead built from the decoded bitmap at its own size, with ImageSpan's default
				// bottom alignment rather than ALIGN_BASELINE.
				if (wight == 0 || height == 0) {
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
					span = new ImageSpan(context, bitmap);
				}
				int end = m.start() + str.length();
				spannableString.setSpan(span, m.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
		return spannableString;
	}
	
	public static SpannableString txtToFace(Context context, SpannableString messageContent, String pattern, int wight, int height) {
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(messageContent);
		// No copy is made: spans are added to the caller's object, and that same object is
		// returned.
		SpannableString spannableString = messageContent;
		while (m.find()) {
			try {
				Class<R.drawable> c = R.drawable.class;
				String str = m.group();
				int resId = Integer.parseInt(c.getDeclaredField(str).get(null).toString());
				Drawable d = context.getResources().getDrawable(resId);
				d.setBounds(0, 0, wight, height);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				if (wight == 0 || height == 0) {
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
					span = new ImageSpan(context, bitmap);
				}
				int end = m.start() + str.length();
				spannableString.setSpan(span, m.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
		}
		return spannableString;
	}

	/**
	 * 对spanableString进行正则判断，如果符合要求，则以表情图片代替
	 * 
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 * @throws NumberFormatException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static void dealExpression(Context context, SpannableString spannableString, Pattern patten, int start, int width, int height)
			throws Exception {
		// This is the same recursive scan, but every image is sized to width by height. Failures
		// while setting a span or in deeper recursion are caught and logged at each level, so
		// spans already set are kept and only the rest of the text goes without images.
		Class<R.drawable> c = R.drawable.class;
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			if (matcher.start() < start) {
				continue;
			}
			Field field = c.getDeclaredField(key);
			int resId = Integer.parseInt(field.get(null).toString());
			if (resId == 0) {
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
			Drawable drawable = null;
			try {
				drawable = new BitmapDrawable(bitmap);
				drawable.setBounds(0, 0, width, height);
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			try {
				ImageSpan imageSpan = new ImageSpan(drawable);
				int end = matcher.start() + key.length();
				spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				if (end < spannableString.length()) {
					dealExpression(context, spannableString, patten, end, width, height);
				}
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			break;
		}
	}

	/**
	 * Here a zero width or height gives the image empty bounds, unlike txtToFace, which falls back
	 * to the bitmap's own size.
	 */
	public static SpannableString getExpressionString(Context context, String str, String zhengze, int width, int height) {
		if (str == null)
			str = "";
		SpannableString spannableString = new SpannableString(str);
		Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
		try {
			dealExpression(context, spannableString, sinaPatten, 0, width, height);
		} catch (Exception e) {
			LogUtil.w("dealExpression", "exeption", e);
		}
		return spannableString;
	}

}
