/*
 * Small file helpers: writeFile appends UTF-8 text to a file after creating missing parent
 * directories, and readFile returns a file's text, or null when it does not exist. Both print I/O
 * errors instead of throwing them.
 */
package com.fenberen.imuapp.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileUtil {
	public static void writeFile(String content, String path){
		BufferedWriter bw = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			}
			// The true flag opens in append mode, so repeated calls add to the end instead of
			// replacing the content.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			bw.write(content);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(bw != null){
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static String readFile(String path){
		File file = new File(path);
		String content = null;
		if(file.exists()){
			content = "";
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String str = "";
				while ((str = br.readLine()) != null){
					// readLine drops line terminators, so lines are joined with no separator; text
					// read before an IOException is still returned.
					content += str;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(br != null){
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return content;
	}
}
