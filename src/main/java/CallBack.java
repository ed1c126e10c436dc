/*
 * Enterprise object recording one progress report from a client host for a result. It stores
 * playback, callback, request and failure counts, the start and end time of the reporting period,
 * summed response times and standard deviations, and links to its Host and Result. DirectAction
 * builds one for each callback that reports more than zero playbacks and sets both sides of the
 * Result link. Accessors call willRead or willChange before touching a field so Enterprise Objects
 * can fault and track changes.
 */
import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSCoder;

import java.math.BigDecimal;

public class CallBack extends EOCustomObject {
    protected Number playbacksCount;
    protected Number callbacksCount;
    /**
     * DirectAction stores the callback's arrival time here as milliseconds since the epoch.
     */
    protected BigDecimal endTime;
    /**
     * Set to the end time minus the interval the controller reports in its "time" form value.
     */
    protected BigDecimal startTime;
    protected Number requestsCount;
    /**
     * DirectAction stores 1000 times the reported value, truncated to an int, e.g. "1.2345"
     * becomes 1234.
     */
    protected BigDecimal timesSum;
    protected BigDecimal stddevSum;
    protected Number failuresCount;
    protected Host host;
    protected Result result;
    public static String CallBackTime = "20";

    public CallBack() {
        super();
    }
    
    public CallBack(EOEditingContext ec, EOClassDescription cd, EOGlobalID id) {
      super(ec, cd, id);
    }

    /**
     * The decoder is ignored, and the implicit super() leaves every field null.
     */
    public CallBack(NSCoder decoder) {
    }
    /**
     * Like every accessor here, it calls willRead first so a faulted object is filled before the
     * field is returned.
     */
    public Number playbacksCount() {
        this.willRead();
        return this.playbacksCount;
    }

    public void setPlaybacksCount(Number newObject) {
        this.willChange();
        this.playbacksCount = newObject;
    }

    public Number callbacksCount() {
        this.willRead();
        return this.callbacksCount;
    }

    public void setCallbacksCount(Number newObject) {
        this.willChange();
        this.callbacksCount = newObject;
    }

    public BigDecimal endTime() {
        this.willRead();
        return this.endTime;
    }

    public void setEndTime(BigDecimal newObject) {
        this.willChange();
        this.endTime = newObject;
    }

    public BigDecimal startTime() {
        this.willRead();
        return this.startTime;
    }

    public void setStartTime(BigDecimal newObject) {
        this.willChange();
        this.startTime = newObject;
    }

    public Number requestsCount() {
        this.willRead();
        return this.requestsCount;
    }

    public void setRequestsCount(Number newObject) {
        this.willChange();
        this.requestsCount = newObject;
    }

    public BigDecimal timesSum() {
        this.willRead();
        return this.timesSum;
    }

    public void setTimesSum(BigDecimal newObject) {
        this.willChange();
        this.timesSum = newObject;
    }

    public BigDecimal stddevSum() {
        this.willRead();
        return this.stddevSum;
    }

    public void setStddevSum(BigDecimal newObject) {
        this.willChange();
        this.stddevSum = newObject;
    }
    
    public Number failuresCount() {
	this.willRead();
	return this.failuresCount;
    }

    public void setFailuresCount(Number newObject) {
	this.willChange();
	this.failuresCount = newObject;
    }

    public Host host() {
        this.willRead();
        return this.host;
    }

    public void setHost(Host newObject) {
        this.willChange();
        this.host = newObject;
    }

    public Result result() {
        this.willRead();
        return this.result;
    }

    public void setResult(Result newObject) {
        this.willChange();
        this.result = newObject;
    }
}
