package cn.velvevik.lib;

import java.util.ArrayList;

public class SortKey {
	public int kind;
	public int priority;
	public boolean numeric;
	public String text = null;
	public ArrayList<Span> ranges = new ArrayList<Span>();

	/**
	 * Kinds 1, 2, 4 and 5 convert text with PinyinUtil or PinyinInitialsUtil before comparing.
	 * Each key is converted by its own kind, and other kinds compare raw text.
	 */
	public int compareKeys(SortKey key1, SortKey key2) {
		String text1;
		String text2;
		switch (key1.kind) {
		case 1:
			text1 = PinyinUtil.convert(key1.text, false, false);
			break;
		case 2:
			text1 = PinyinInitialsUtil.convert(key1.text, false, false);
			break;
		case 4:
			text1 = PinyinUtil.convert(key1.text, false, true);
			break;
		case 5:
			text1 = PinyinInitialsUtil.convert(key1.text, false, true);
			break;
		default:
			text1 = key1.text;
		}
		switch (key2.kind) {
		case 1:
			text2 = PinyinUtil.convert(key2.text, false, false);
			break;
		case 2:
			text2 = PinyinInitialsUtil.convert(key2.text, false, false);
			break;
		case 4:
			text2 = PinyinUtil.convert(key2.text, false, true);
			break;
		case 5:
			text2 = PinyinInitialsUtil.convert(key2.text, false, true);
			break;
		default:
			text2 = key2.text;
		}

		// Punctuation is skipped only in a key marked numeric, and only where characters differ.
		// When neither key is numeric, the comparison ignores case.
		if (key1.numeric || key2.numeric) { // Sort with punctuation ignored:
			// foo = foo, foo = -foo, etc.
			int p1 = 0, p2 = 0;
			int pos1 = 0, pos2 = 0;
			int unicode1 = 0, unicode2 = 0;
			int len1 = text1.length();
			int len2 = text2.length();
			boolean ignore1 = false, ignore2 = false;

			while (pos1 < len1 && pos2 < len2) {
				unicode1 = MdictReader.foldCaseChar(text1.charAt(pos1));
				unicode2 = MdictReader.foldCaseChar(text2.charAt(pos2));

				if (unicode1 - unicode2 != 0) {
					if (key1.numeric)
						ignore1 = MdictReader.isPunctuationChar(unicode1);

					if (key2.numeric)
						ignore2 = MdictReader.isPunctuationChar(unicode2);

					if (ignore1 && ignore2) // Both are punctuation, continue
					// to the next characters
					{
						p1++;
						p2++;
					} else if (ignore1) // Key1 is a punctuation, Key2 is not,
					// continue to the next character
					{
						p1++;
						// Undoes the pos2++ below, so only key1 moves past its punctuation.
						pos2--;
					} else if (ignore2) // Key2 is a punctuation, Key1 is not,
					// continue to next character
					{
						p2++;
						pos1--;
					} else
					// Both are ordinary characters - just compare
					{
						return unicode1 - unicode2;
					}
				}

				pos1++;
				pos2++;
			}

			// If we have remaining characters in any string - it means one or
			// the other string is longer
			if (key1.numeric) {
				// Trailing punctuation is counted so it does not add to the effective length.
				for (; pos1 < len1; pos1++) {
					unicode1 = MdictReader.foldCaseChar(text1.charAt(pos1));
					if (MdictReader.isPunctuationChar(unicode1))
						p1++;
				}
			}

			if (key2.numeric) {
				for (; pos2 < len2; pos2++) {
					if (MdictReader.isPunctuationChar(MdictReader
							.foldCaseChar(text2.charAt(pos2))))
						p2++;
				}
			}

			// Tie-break when exactly one key is numeric, nothing was skipped, lengths match and
			// the last character read is punctuation: the numeric key sorts first.
			if ((key1.numeric != key2.numeric) && p1 == 0 && p2 == 0
					&& len1 == len2 && MdictReader.isPunctuationChar(unicode1))
				return key1.numeric ? -1 : 1;
			// Compares lengths without skipped punctuation. E.g. numeric "-foo" against "foo"
			// gives 4-1-3 = 0, and "foo" against "foobar" gives -3.
			return len1 - p1 - (len2 - p2);
		} else
		// Sort normally, ignoring case
		{
			return text1.compareToIgnoreCase(text2);
		}
	}

	public void addRange(long start, long end, long length, int position) {
		Span range = new Span();
		range.startOffset = start;
		range.endOffset = end;
		range.length = length;

		// A position outside 0..size-1 appends.
		if (position >= ranges.size() || position < 0)
			ranges.add(range);
		else
			ranges.add(position, range);
	}

}
