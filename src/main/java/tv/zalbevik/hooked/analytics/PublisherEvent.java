/*
 * Sugar ORM record storing an event's path and parameters; the empty constructor lets Sugar
 * rebuild rows.
 */
package tv.zalbevik.hooked.analytics;

import com.orm.SugarRecord;

public class PublisherEvent extends SugarRecord{

    public String path;
    public String params;

    public PublisherEvent(){}

    public PublisherEvent(String path, String params){
        this.path = path;
        this.params = params;
    }
}
