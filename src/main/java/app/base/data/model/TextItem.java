package app.base.data.model;

/**
 * One sentence of a unit's text. sectionName, audioKey, pronun, sentenceAudio, hint1 and hint2
 * start null; every other string starts empty.
 */
public class TextItem {
    public String sectionName;
    public String audioKey;
    public String pronun;
    public int itemId;
    public String sentenceAudio;
    public String hint1;
    /**
     * showDetail is the only flag that starts true.
     */
    public boolean showDetail = true;
    public String hint2;
    public int sectionNo = 0;
    public int score = 0;
    /**
     * stars starts at -1, while the other numeric fields start at zero.
     */
    public int stars = -1;
    public String hint3 = "";
    public String sectionTag = "";
    public int state = 0;
    public int unitNo = 0;
    public String scoreTag = "";
    public String recordPath = "";
    public boolean playing = false;
    public String playRecordPath = "";
    public String sentence = "";
    public String translation = "";
    public double startSec = 0;
    public double endSec = 0;
    public double playStart = 0;
    public double playEnd = 0;
    public String audioKey2 = "";
    public String audioKey3 = "";
    public String audioKey4 = "";
    public int extraNum = 0;
    public String tip = "";
    public String addition = "";
    public String scoreValue = "";
    public String comment = "";
    public String extra1 = "";
    public String extra2 = "";
    public String extra3 = "";
    public String extra4 = "";
    public int showMode = 0;
    public String extra5 = "";
    public String extra6 = "";
    public String extra7 = "";
    public String extra8 = "";
    public String extra9 = "";
    public int index = 0;
    public String extra10 = "";
    public String extra11 = "";
    public String extra12 = "";
    public String extra13 = "";
    public String extra14 = "";
}
