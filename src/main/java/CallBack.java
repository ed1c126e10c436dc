import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.foundation.NSCoder;

import java.math.BigDecimal;

/**
 * One controller report for one host during a result's run. DirectAction builds these only when
 * the report has more than 0 playbacks.
 */
public class CallBack extends EOCustomObject {
    protected Number playbacksCount;
    protected Number callbacksCount;
    /**
     * Both times are milliseconds since the epoch. endTime is the server clock at receipt, and
     * startTime is endTime minus the controller's "time" field.
     */
    protected BigDecimal endTime;
    protected BigDecimal startTime;
    protected Number requestsCount;
    /**
     * Holds the controller's "timesSum" times 1000, truncated to an integer. For example, "1.2345"
     * is stored as 1234.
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
     * Reads nothing from the decoder, so every field stays null.
     */
    public CallBack(NSCoder decoder) {
    }
    /**
     * Each accessor calls willRead or willChange first. Assigning a field directly would bypass
     * EOF faulting and change tracking.
     */
    public Number playbacksCount() {
        Number tmp;
        this.willRead();
        tmp = this.playbacksCount;
        return tmp;
    }

    public void setPlaybacksCount(Number newObject) {
        this.willChange();
        this.playbacksCount = newObject;
    }

    public Number callbacksCount() {
        Number tmp;
        this.willRead();
        tmp = this.callbacksCount;
        return tmp;
    }

    public void setCallbacksCount(Number newObject) {
        this.willChange();
        this.callbacksCount = newObject;
    }

    public BigDecimal endTime() {
        BigDecimal tmp;
        this.willRead();
        tmp = this.endTime;
        return tmp;
    }

    public void setEndTime(BigDecimal newObject) {
        this.willChange();
        this.endTime = newObject;
    }

    public BigDecimal startTime() {
        BigDecimal tmp;
        this.willRead();
        tmp = this.startTime;
        return tmp;
    }

    public void setStartTime(BigDecimal newObject) {
        this.willChange();
        this.startTime = newObject;
    }

    public Number requestsCount() {
        Number tmp;
        this.willRead();
        tmp = this.requestsCount;
        return tmp;
    }

    public void setRequestsCount(Number newObject) {
        this.willChange();
        this.requestsCount = newObject;
    }

    public BigDecimal timesSum() {
        BigDecimal tmp;
        this.willRead();
        tmp = this.timesSum;
        return tmp;
    }

    public void setTimesSum(BigDecimal newObject) {
        this.willChange();
        this.timesSum = newObject;
    }

    public BigDecimal stddevSum() {
        BigDecimal tmp;
        this.willRead();
        tmp = this.stddevSum;
        return tmp;
    }

    public void setStddevSum(BigDecimal newObject) {
        this.willChange();
        this.stddevSum = newObject;
    }
    
    public Number failuresCount() {
	Number tmp;
	this.willRead();
	tmp = this.failuresCount;
	return tmp;
    }

    public void setFailuresCount(Number newObject) {
	this.willChange();
	this.failuresCount = newObject;
    }

    public Host host() {
        Host tmp;
        this.willRead();
        tmp = this.host;
        return tmp;
    }

    public void setHost(Host newObject) {
        this.willChange();
        this.host = newObject;
    }

    public Result result() {
        Result tmp;
        this.willRead();
        tmp = this.result;
        return tmp;
    }

    /**
     * Sets only this side of the relationship. DirectAction also calls Result.addToCallBacks to
     * keep the inverse in step.
     */
    public void setResult(Result newObject) {
        this.willChange();
        this.result = newObject;
    }
}
