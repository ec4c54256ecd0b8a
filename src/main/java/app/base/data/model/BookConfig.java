package app.base.data.model;

/**
 * cookie, serverUrl, authToken, avatar, nickname and cover start null; every other string starts
 * empty.
 */
public class BookConfig {
    public String cookie;
    public String serverUrl;
    public String authToken;
    public int userId;
    public String avatar;
    public String nickname;
    /**
     * autoSave is the only flag that starts true.
     */
    public boolean autoSave = true;
    public String cover;
    public int zoom = 0;
    public int fontSize = 0;
    /**
     * theme starts at -1, while the other numeric settings start at zero.
     */
    public int theme = -1;
    public String fontName = "";
    public String bgImage = "";
    public int lineSpacing = 0;
    public int pageMargin = 0;
    public String sortKey = "";
    public String sortOrder = "";
    public boolean fullscreen = false;
    public String lastRead = "";
    public String lastBook = "";
    public String lastChapter = "";
    public double speed = 0;
    public double volume = 0;
    public double brightness = 0;
    public double scale = 0;
    public String downloadDir = "";
    public String cacheDir = "";
    public String tempDir = "";
    public int maxCache = 0;
    public String webKey = "";
    public String deviceId = "";
    public String appVersion = "";
    public String channel = "";
    public String sign = "";
    public String lang = "";
    public String region = "";
    public String extraInfo = "";
    public int status = 0;
    public String remark = "";
    public String pathOverride = "";
    public String proxy = "";
    public String hostName = "";
    public String hostPort = "";
    public int retryCount = 0;
    public String uploadUrl = "";
    public String apiKey = "";
    public String secret = "";
    public String lastSync = "";
    public String shelf = "";
}
