package com.nordetor.mjjqseyytbx.columns;

/** The dictionary page is outside this code base; BookInfo only names its data type. */
public class Dictionary {
    public static class DictionaryInfo {
    }
}
