/*
 * EditText that mirrors its selection into a linked search field. Each selection change sends
 * either the selected text or the word around the caret to the EditText given through
 * setSearchEditText. getWordAt finds word boundaries by classifying the character under the caret
 * and scanning both ways with isSeparator and the CJK range. Until a search field is set,
 * selection changes only reach the base class.
 */
package cn.velvevik.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class SelectEditText extends EditText {
    public SelectEditText(Context context) {
        super(context);
        setupAppearance();
    }
    public SelectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAppearance();
    }
    public SelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAppearance();
    }

    private EditText searchEditText = null;

    // Expands the position to the surrounding run of Latin letters or CJK characters.
    private String getWordAt(int selStart) {
        // Returns null for empty text or for a caret at or past the last character, such as a
        // caret placed after the final letter.
        String content = this.getText().toString();
        int textLen = content.length() - 1;
        int start = 0;
        int end = content.length();
        if (textLen < 0) {
            return null;
        }

        if (selStart > textLen || selStart < 0) {
            return null;
        }
        // The character at the caret sets the mode: ASCII is English, U+4E00 to U+9FA5 is Chinese,
        // and anything else is neither. Each mode stops at a different kind of boundary in the
        // scans below.
        boolean fEngMode = false;
        boolean fChineseMode = false;
        if (content.charAt(selStart) < 128) {
            fEngMode = true;
        } else if ((content.charAt(selStart) >= 0x4E00) && (content.charAt(selStart) <= 0x9FA5)) {
            fChineseMode = true;
        }
        // Worked example on "hello world": a caret at 7 scans left to the space at 5, so start is
        // 6, and the right scan reaches the end without a break, so end stays 11, giving "world".
        // With the caret on the space itself (5), the left scan finds no boundary and the right
        // scan stops at 5, giving "hello".
        for (int i = selStart - 1; i >= 0; i--) {
            if ((fEngMode && (content.charAt(i)> 128 ))
                    || SelectEditText.this.isSeparator(content.charAt(i))
                    || (fChineseMode && ((content.charAt(i) < 0x4E00) || (content.charAt(i) > 0x9FA5)))
                    || (!fEngMode && !fChineseMode && (content.charAt(i) >= 0x4E00) && (content.charAt(i) <= 0x9FA5))
                    ) {
                start = i + 1;
                break;
            }
        }
        for (int i = selStart; i <= textLen; i++) {
            if ((fEngMode && (content.charAt(i) > 128))
                    || SelectEditText.this.isSeparator(content.charAt(i))
                    || (fChineseMode && ((content.charAt(i) < 0x4E00) || (content.charAt(i) > 0x9FA5)))
                    || (!fEngMode && !fChineseMode && (content.charAt(i) >= 0x4E00) && (content.charAt(i) <= 0x9FA5))
                    ) {
                end = i;
                break;
            }
        }
        // start equals end when the caret sits on a separator with a separator or the start of the
        // text before it, which yields null.
        if (start < end) {
            return content.substring(start, end);
        }
        return null;
    }

    private String  getSelectedWord(int SelStart, int SelEnd) {
        // A collapsed selection looks up the word at the caret. A range is returned as typed,
        // after bounds checks that turn reversed or out-of-range selections into null.
        if (SelStart == SelEnd) {
            return getWordAt(SelStart);
        } else {
            String content = this.getText().toString();
            int textLen = content.length();

            if ((SelStart < 0) || (SelStart >= textLen)) {
                return null;
            }
            if ((SelEnd <= SelStart) || (SelEnd > textLen)) {
                return null;
            }
            return content.substring(SelStart, SelEnd);
        }
    }

    private void setupAppearance() {
        this.setGravity(Gravity.TOP);
        this.setBackgroundColor(Color.WHITE);
        this.setTextColor(Color.BLACK);
    }

    /**
     * ASCII digits and letters are word characters and every other ASCII code is a separator. The
     * non-ASCII ranges are Unicode enclosed alphanumerics, box drawing through geometric shapes,
     * CJK punctuation, fullwidth ASCII forms, and general punctuation through mathematical
     * operators.
     */
    private boolean  isSeparator(char c) {
        if (c >= 0x2460 && c <= 0x24E9) {
            return true;
        }
        if (c >= 0x2500 && c <= 0x25FF) {
            return true;
        }
        if (c >= 0x3000 && c <= 0x301A) {
            return true;
        }
        if (c >= 0xFF00 && c <= 0xFF5E) {
            return true;
        }
        if (c >= 0x2000 && c <= 0x22FF) {
            return true;
        }
        if (c < 0x30) {
            return true;
        }
        if ((c > 0x39) && (c < 0x41)) {
            return true;
        }
        if ((c > 0x5A) && (c < 0x61)) {
            return true;
        }
        if ((c > 0x7A) && (c < 0x80)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Runs before the base class handler; a null word from getSelectedWord is passed straight
        // to setText.
        if (this.searchEditText != null) {
            searchEditText.setText(getSelectedWord(selStart, selEnd));
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    public void setSearchEditText(EditText edit) {
        this.searchEditText =  edit;
    }

}
