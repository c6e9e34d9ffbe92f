/*
 * Reorders a list of files in place, earliest last-modified time first, by selection sort over
 * times read once before sorting; lists that are null or hold fewer than two files are left
 * untouched.
 */
package com.tencent.ads.utility;

import java.io.File;
import java.util.ArrayList;

public final class Sort {
	public static void sortFileByModifyTime(ArrayList<File> files) {
		if (files == null || files.size() < 2) {
			return;
		}

		long[] times = new long[files.size()];
		int index = 0;
		for (File file : files) {
			times[index++] = file.lastModified();
		}

		ArrayList<File> temp = new ArrayList<File>(times.length);
		boolean[] record = new boolean[times.length];
		int j, cursor = -1;
		long min = -1;
		while (temp.size() < times.length) {
			cursor = 0;
			for (boolean r : record) {
				if (r) {
					cursor++;
				} else {
					break;
				}
			}
			// cursor starts at the first unpicked index, and only strictly smaller times replace
			// min, so files with equal times keep their original order.
			min = times[cursor];
			for (j = cursor + 1; j < times.length; j++) {
				if (!record[j] && times[j] < min) {
					min = times[j];
					cursor = j;
				}
			}
			record[cursor] = true;
			temp.add(files.get(cursor));
		}
		files.clear();
		files.addAll(temp);
	}
}
