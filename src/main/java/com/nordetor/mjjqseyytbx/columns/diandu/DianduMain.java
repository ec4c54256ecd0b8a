package com.nordetor.mjjqseyytbx.columns.diandu;

/** The text read-along page is outside this code base; SectionData only names its sentence type. */
public class DianduMain {
    public static class SentenceItem {
    }
}
