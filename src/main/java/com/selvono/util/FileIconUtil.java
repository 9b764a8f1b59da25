/*
 * Maps file suffixes to icon drawable ids through one shared HashMap, filled once in the private
 * constructor. Callers get the instance from getInstance and ask getFileIcon, which falls back to
 * the unknown icon for any suffix not in the map.
 */
package com.selvono.util;

import com.selvono.xsimple.crm.formal.R;

import java.util.HashMap;

public class FileIconUtil {
	private static FileIconUtil util;
	HashMap<String, Integer> icons = new HashMap<String, Integer>();
	
	private FileIconUtil() {
		icons.put("pdf", R.drawable.ic_wenjian_pdf);
		
		icons.put("txt", R.drawable.fcv);
		icons.put("xml", R.drawable.fcv);
		icons.put("html", R.drawable.fcv);
		icons.put("xhtml", R.drawable.ic_wenjian_doc);
		
		icons.put("doc", R.drawable.ic_wenjian_doc);
		icons.put("docx", R.drawable.ic_wenjian_doc);
		icons.put("wps", R.drawable.ic_wenjian_doc);
		
		icons.put("ppt", R.drawable.ic_wenjian_ppt);
		icons.put("pptx", R.drawable.ic_wenjian_ppt);
		
		icons.put("xls", R.drawable.ic_wenjian_xls);
		icons.put("xlsx", R.drawable.ic_wenjian_xls);
		
		icons.put("jpg", R.drawable.fdd);
		icons.put("png", R.drawable.fdd);
		icons.put("gif", R.drawable.fdd);
		icons.put("bmp", R.drawable.fdd);
		icons.put("pic", R.drawable.fdd);
		
		icons.put("amr", R.drawable.ic_wenjian_audio);
		icons.put("mp3", R.drawable.ic_wenjian_audio);
		icons.put("mp4", R.drawable.ic_wenjian_audio);
		
		icons.put("zip", R.drawable.ic_wenjian_zip);
		icons.put("rar", R.drawable.ic_wenjian_zip);
		icons.put("7z", R.drawable.ic_wenjian_zip);
		
		//未知后缀的情况
		icons.put("unknown", R.drawable.ic_wenjian_unknown);
	}
	
	public static FileIconUtil getInstance(){
		// The instance is created lazily on the first call, with no locking.
		if(util == null) util = new FileIconUtil();
		return util;
	}
	
	public int getFileIcon(String suffix) {
		// The suffix passes through FileUtil.matching before the lookup. The map keys are
		// lowercase, so the value it returns must equal a key exactly.
		Integer result = icons.get(FileUtil.matching(suffix));
		// A missing key gives the same icon as the "unknown" entry.
		if(result == null) result = R.drawable.ic_wenjian_unknown;
		return result;
	}
}
