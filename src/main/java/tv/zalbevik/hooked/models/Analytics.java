package tv.zalbevik.hooked.models;

import com.orm.SugarRecord;

/**
 * A story event waiting to be sent: the analytics method and its parameters as JSON.
 */
public class Analytics extends SugarRecord {
    public String method;
    public String params;

    public Analytics() {
        super();
    }

    public Analytics(String method, String params) {
        super();
        this.method = method;
        this.params = params;
    }
}
