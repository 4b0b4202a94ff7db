/* Stand-in for SuperRecycleView's BaseIndexPinyinBean (library not served): a list item filed
 * under the pinyin initial of its target text, for SuspensionDecoration and SuperSideBar. */
package com.superrecycleview.superlibrary.sidebar.bean;

import android.icu.text.Transliterator;

public abstract class BaseIndexPinyinBean {
    private static Transliterator toLatin;
    private transient String indexTag;

    /** The text the index letter is taken from (e.g. a school name). */
    public abstract String getTarget();

    public String getIndexTag() {
        return indexTag;
    }

    public void setIndexTag(String indexTag) {
        this.indexTag = indexTag;
    }

    /** "A" to "Z" from the pinyin (or Latin letter) of the target's first character, otherwise "#"; set on first use. */
    public static String indexTagOf(BaseIndexPinyinBean bean) {
        if (bean.getIndexTag() == null) {
            String target = bean.getTarget() == null ? "" : bean.getTarget().trim();
            String latin = "";
            if (!target.isEmpty()) {
                if (toLatin == null) {
                    toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                }
                latin = toLatin.transliterate(target.substring(0, target.offsetByCodePoints(0, 1)));
            }
            char first = latin.isEmpty() ? '#' : Character.toUpperCase(latin.charAt(0));
            bean.setIndexTag(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
        }
        return bean.getIndexTag();
    }
}
