/*
 * Holds one section of a unit: its ids and names, photo references, page range and a list of
 * dialog sentences that starts null.
 */
package com.nordetor.mjjqseyytbx.userdata;

import com.nordetor.mjjqseyytbx.columns.diandu.DianduMain;

import java.util.ArrayList;

public class SectionData {
        public int _id;
        public String sectionname;
        public String sectioncn;
        public String photo;
        public String photourl;
        public int page_start, page_end;
        public ArrayList<DianduMain.SentenceItem> dialogdatalist = null;
    }
