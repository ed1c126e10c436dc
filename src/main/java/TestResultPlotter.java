/*
 * Draws three graphs for one Result: response time against response rate, response time against
 * playbacks, and failure percent against playbacks. The time since the result started is cut into
 * equal intervals. For each interval, the CallBack records that overlap it are fetched and each
 * one's totals are weighted by how much of it falls inside. An interval yields a point only when
 * its figures pass the bounds checks. A refresh discards and recomputes only the last
 * IntervalLookBack intervals, using the per-interval point counts stored in
 * _pointsCountAtInterval. Graph styles come from bundled .graph resources, and
 * preparePlotsForRefresh both updates the data and regenerates the images.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOResourceManager;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.plot.GIFPlot;

import java.net.URL;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

public class TestResultPlotter {

	protected Result _result;
	protected NumberFormat format;
	/**
	 * Six parallel arrays in which one index is one interval's point; values are added and removed
	 * together so the indexes stay aligned.
	 */
	protected NSMutableArray XData,YData,PXData,PYData,FailuresXData,FailuresYData;
	// the number of intervals computed
	protected int intervalsComputed;
	/**
	 * Read from the application; elapsed time divided by this gives the interval length, before
	 * the floor of defaultIntervalSize.
	 */
	long _maxPoints;
	// values here are milliseconds
	protected static long defaultIntervalSize = 5000;
	// number of already computed intervals that are recomputed on refresh
	protected static int IntervalLookBack = 8;
	// the number of points of the intervals up to each interval, by interval number
	protected Vector _pointsCountAtInterval = new Vector();
	
	// the 3 plots
	protected GIFPlot plotRate,plotPlaybacks,plotFailures;
	
	/**
	 * Largest client start or stop count over all steps; sets the playbacks axis maximum and drops
	 * points with more playbacks than this.
	 */
	int _maxPlaybacks;
	
	public TestResultPlotter(Result result) {

		_maxPoints = ((Application)WOApplication.application()).PBMMaxPoints;

		_result = result;
		format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);

		// initialize data arrays to empty.
		XData = new NSMutableArray();
		YData = new NSMutableArray();
		PXData = new NSMutableArray();
		PYData = new NSMutableArray();
		FailuresXData = new NSMutableArray();
		FailuresYData = new NSMutableArray();

		// initialize the 3 plots	
		plotRate = new GIFPlot();
		plotPlaybacks = new GIFPlot();
		plotFailures = new GIFPlot();
	
		WOResourceManager resourceManager;
		URL pathURL;
		resourceManager = WOApplication.application().resourceManager();
		//
		// RATE
		//
		pathURL = resourceManager.pathURLForResourceNamed("TestResultRate.graph",null,null);
		plotRate.addContentsOfPathURL(pathURL);
	
		//
		// PLAYBACKS
		//
		pathURL = resourceManager.pathURLForResourceNamed("TestResultPlaybacks.graph",null,null);
		plotPlaybacks.addContentsOfPathURL(pathURL);

		//
		// FAILURES
		//
		pathURL = resourceManager.pathURLForResourceNamed("TestResultFailures.graph",null,null);
		plotFailures.addContentsOfPathURL(pathURL);
		
		// Must run after plotPlaybacks has been created and loaded, because it writes that plot's
		// axis settings.
		setPlaybacksMax();
		
		// we have computed 0 intervals
		intervalsComputed = 0;
	}

	protected void setPlaybacksMax() {
		NSArray testSequence = _result.testPlayback().orderedTestSequence_testCase();
		TestCase currentTestCase;
		// Start counts of 5 and 10 with stop counts of 20 and 0 give 20, and the axis Max becomes
		// the string "21".
		_maxPlaybacks = 0;
		if (testSequence != null) {
			for(int i=0;i < testSequence.count();i++) {
					currentTestCase = (TestCase)((EOGenericRecord)testSequence.objectAtIndex(i)).valueForKey("testCase");
					if(currentTestCase.clientStartCount().intValue() > _maxPlaybacks)
						_maxPlaybacks = currentTestCase.clientStartCount().intValue();
					if(currentTestCase.clientStopCount().intValue() > _maxPlaybacks)
						_maxPlaybacks = currentTestCase.clientStopCount().intValue();
			}
		}
		else _maxPlaybacks = 1;
		NSMutableDictionary settings = new NSMutableDictionary();
		NSMutableDictionary subSettings = new NSMutableDictionary();
		subSettings.setObjectForKey(_maxPlaybacks+1 + "", "Max");
		settings.setObjectForKey(subSettings, "XAxis");	
		plotPlaybacks.addContentsOfDictionary(settings);
	}	

	public GIFPlot plotFailures(){
		return plotFailures;
	}
	public GIFPlot plotRate(){
		return plotRate;
	}
	public GIFPlot plotPlaybacks(){
		return plotPlaybacks;
	}
	
	
	protected void preparePlotsForRefresh() {
		// The data arrays are brought up to date before the plots read them.
		_computeNewDataPoints();
		preparePlots();
	}

	
	/**
	 * Each plot gets its arrays inserted into its settings and is then flushed and regenerated.
	 * The playbacks plot reuses the "Response Time" title.
	 */
	protected void preparePlots() {
		// insert data in the plots settings, flush them and generate the graphs

		//
		// RATE
		//
		_insertPlotArraysInSettings(plotRate, XData, YData, "Response Time");
		plotRate.flush();
		plotRate.generateGraph();
	
		//
		// FAILURES
		//
		_insertPlotArraysInSettings(plotFailures, FailuresXData, FailuresYData, "Failures");
		plotFailures.flush();
		plotFailures.generateGraph();

		//
		// PLAYBACKS
		//
		_insertPlotArraysInSettings(plotPlaybacks, PXData, PYData, "Response Time");
		plotPlaybacks.flush();
		plotPlaybacks.generateGraph();

	}
	
	protected void _computeNewDataPoints() {
		// Nothing is computed for a result that has not started.
		if (_result.startedAt() == null) return;
		int startLoopAt = 0;
		// With 20 intervals computed and a look-back of 8, recomputation starts after interval 12,
		// and only the points counted up to interval 12 are kept.
		if (intervalsComputed > IntervalLookBack)
			startLoopAt = intervalsComputed - IntervalLookBack;
		// remove the points of the intervals after startLoopAt, which are computed again
		int pointsKept = (startLoopAt == 0) ? 0 : ((Integer)_pointsCountAtInterval.elementAt(startLoopAt)).intValue();
		while (XData.count() > pointsKept) {
			// Removing at the same index repeatedly works because each removal shifts the later
			// points down.
			XData.removeObjectAtIndex(pointsKept);
			YData.removeObjectAtIndex(pointsKept);
			PXData.removeObjectAtIndex(pointsKept);
			PYData.removeObjectAtIndex(pointsKept);
			FailuresXData.removeObjectAtIndex(pointsKept);
			FailuresYData.removeObjectAtIndex(pointsKept);
		}
		addDataPointsAfterIntervalUntil(startLoopAt, (new Date()).getTime(), false);
	}
	
	public void addDataPointsAfterIntervalUntil(int startLoopAt, long referenceDate, boolean retryInterval){
		long startTime, endTime, intervalBasis, endReferenceTimeWindow;
		int i;
		
		startTime = _result.startedAt().longValue();
		endReferenceTimeWindow = referenceDate;
		// 1,000,000 ms elapsed with _maxPoints 100 gives 10,000 ms intervals; anything under 5000
		// ms is raised to 5000.
		intervalBasis = (endReferenceTimeWindow - startTime) / _maxPoints;

		if (intervalBasis < defaultIntervalSize) {
			intervalBasis = defaultIntervalSize;
		}
		if (startLoopAt == 0)
			System.out.println("<TestResultPlotter> each point will represent " + (int)(intervalBasis /1000.0) + " sec.");
		
		// Only intervals that end before the reference time are computed; the interval still in
		// progress is left for a later refresh.
		for(i=startLoopAt+1;((i*intervalBasis)+startTime) < endReferenceTimeWindow;i++) {
			if (( (i % 250) ==0) && (startLoopAt == 0))
				System.out.println("Computed points to " + (int)((i*intervalBasis)/1000.0) + " sec. " + "< " + (int)((endReferenceTimeWindow - startTime)/1000.0) + " sec.");

			NSArray callbacks;
			CallBack callback;
			long intervalStart,intervalEnd,callbackEndTime,callbackStartTime;
			double playbacksRatio,timeRatio,operationTime,responses,playbacks,failures,responseTime,responseRate,responseFailure;

			// intervals, start and end time
			intervalStart = ( (i-1) * intervalBasis )+ startTime ;
			intervalEnd =  ( i * intervalBasis )+ startTime ;
			
			// computed values
			playbacks = operationTime = responses = failures = 0;
			// fetch all callbacks for THIS RESULT
			// overlapping the [intervalStart,intervalEnd] interval
			callbacks = callbacksForInterval(intervalStart, intervalEnd);
			
			// Applies only on a full first pass with intervals longer than the default. If nothing
			// overlaps the span from this interval's start to the reference time, the plotted span
			// ends there. The points are cleared and recomputed with that earlier end, which
			// shortens the intervals, and the retry flag stops a second rescale.
			if((callbacks.count() == 0) && (intervalBasis > defaultIntervalSize) && (startLoopAt == 0) && (retryInterval == false)) {
				callbacks = callbacksForInterval(intervalStart, endReferenceTimeWindow);
				if(callbacks.count() == 0) {
					// gotta rescale !!
					XData.removeAllObjects();
					YData.removeAllObjects();
					PXData.removeAllObjects();
					PYData.removeAllObjects();
					FailuresXData.removeAllObjects();
					FailuresYData.removeAllObjects();
					if ( ((Application)WOApplication.application()).PBMDebugEnabled )
						System.out.println("<TestResultPlotter> Not enough points. Rescaling.");
					addDataPointsAfterIntervalUntil(0, intervalStart, true);
					return;
				}
			}
			
			if ( ((Application)WOApplication.application()).PBMDebugEnabled )
				System.out.println("<TestResultPlotter | computeNextIntervals()> interval " + i + " [" 
					+ (int)((intervalStart - startTime)/1000.0) + "," 
					+ (int)((intervalEnd - startTime)/1000.0) + "] contains " 
					+ callbacks.count() + " callbacks.");		

			for (int j=0;j<callbacks.count();j++){
				callback = (CallBack)callbacks.objectAtIndex(j);
				callbackEndTime = callback.endTime().longValue();
				callbackStartTime = callback.startTime().longValue();
				// With 5000 ms intervals, the interval [10000, 15000] and a callback over [12000,
				// 18000] fall in the third case. That gives a playbacks ratio of 3000/5000 = 0.6
				// and a time ratio of 3000/6000 = 0.5.
				if ((callbackEndTime <= intervalEnd) && (callbackStartTime >= intervalStart)) {
					// the callback happened totally in this interval
					playbacksRatio = ((callbackEndTime - callbackStartTime) * 1.0) / (intervalBasis * 1.0);
					timeRatio = 1.0;
				}
				else if (callbackEndTime <= intervalEnd) {
					// the callback starts before in the past but ends within this time window
					playbacksRatio = ((callbackEndTime - intervalStart) * 1.0) / (intervalBasis * 1.0);
					timeRatio = ((callbackEndTime - intervalStart) * 1.0) / ((callbackEndTime - callbackStartTime) * 1.0);
				}
				else if (callbackStartTime >= intervalStart) {
					// the callback starts within but ends in the future
					playbacksRatio = ((intervalEnd - callbackStartTime) * 1.0) / (intervalBasis * 1.0);
					timeRatio = ((intervalEnd - callbackStartTime) * 1.0) / ((callbackEndTime - callbackStartTime) * 1.0);
				}
				else {				
					// the callback starts before in the past but ends in future so that it covers 
					// the current interval totally.
					playbacksRatio = 1.0;
					timeRatio = (intervalBasis * 1.0) / ((callbackEndTime - callbackStartTime) * 1.0);
				}
				// scale by time ratio because we are summing callbacks over time
				// not playbacks over time
				operationTime = operationTime + (callback.timesSum().doubleValue() * timeRatio);
				responses = responses + (callback.requestsCount().intValue() * timeRatio);
				// scale by playback ratio because we are summing 
				// playbacks over time not times over time.
				playbacks += (callback.playbacksCount().intValue() * playbacksRatio);
				failures += (callback.failuresCount().intValue() * timeRatio);
				if ( ((Application)WOApplication.application()).PBMDebugEnabled )
					System.out.println("<TestResultPlotter | computeNextIntervals()> callback: #" 
							+ callback.callbacksCount() + "@" + callback.host().hostid() 
							+ " endTime: " + callback.endTime() + " startTime:" + callback.startTime() 
							+ " timesSum:" + callback.timesSum() 
							+ " ratios:" + playbacksRatio + "/" + timeRatio 
							+ "\noperationTime:" + operationTime 
							+ " responses:" + responses 
							+ " playbacks:" + playbacks 
							+ " failures:" + failures);
							
			}

			if((operationTime > 30000) && ( ((Application)WOApplication.application()).PBMDebugEnabled ))
				System.out.println("<TestResultPlotter | computeNextIntervals()> : operation time abnormally large :" + operationTime );
			// compute
			// response time:
			if (responses > 0 && intervalBasis > 0) {
				// Response time is the mean milliseconds per request. The rate is requests per
				// millisecond, scaled to per second when stored. Failures are a percentage of
				// requests, capped at 100.
				responseTime =  (operationTime / responses) ;
				responseRate = (responses * 1.0) / intervalBasis;
				responseFailure = 100 * failures / responses;
				if (responseFailure > 100)
					responseFailure = 100;
				if((responseTime > 30000) && ( ((Application)WOApplication.application()).PBMDebugEnabled ))
					System.out.println("<TestResultPlotter | computeNextIntervals()> : response time abnormally large : " + responseTime + " operationTime: " + operationTime + " responses:" + responses + " avgResponseRate:" + responseRate +" avgResponseFailure:" + responseFailure + " failures:" + failures);
				// A point is kept only for a positive rate, a mean time under 30000 ms and
				// playbacks within the maximum; its time is stored in seconds.
				if ( (responseRate > 0) && (responseTime < 30000) && (playbacks <= _maxPlaybacks) ) {
					// add to the arrays
					responseTime = responseTime / 1000;
					XData.addObject( format.format(responseRate * 1000));
					YData.addObject( format.format(responseTime));
					PXData.addObject( format.format(playbacks));
					PYData.addObject( format.format(responseTime));
					FailuresXData.addObject( format.format(playbacks));
					FailuresYData.addObject( responseFailure + "");
				}
			}
			// setSize truncates stale entries beyond i from an earlier pass, and the addElement
			// that follows puts this interval's point count at index i.
			_pointsCountAtInterval.setSize(i);
			_pointsCountAtInterval.addElement(new Integer(XData.count()));
		}
		this.intervalsComputed = i;
	}
	
	/**
	 * Fetches callbacks of this result that overlap the window. Both bounds are strict, so a
	 * callback that only touches an edge is excluded. Returns an empty array if the fetch throws.
	 */
	protected NSArray callbacksForInterval(long startTime, long endTime){
		EOQualifier qualifier;
		Long endTimeNumber, startTimeNumber;
		NSMutableArray qualifierParameters;
		EOEditingContext ec;
		EOFetchSpecification fetchSpec;
		Number resultId;

		endTimeNumber = new Long(endTime);
		startTimeNumber = new Long(startTime);
		resultId = _result.id_Result();
		if ( ((Application)WOApplication.application()).PBMDebugEnabled )
			System.out.println("<TestResultPlotter | callbacksForInterval> fetching callbacks for interval [" + startTime + "," + endTime + "] and ResultID " + resultId);
		try {
			ec = _result.editingContext();

			// Parameters are added in the order of the %@ placeholders: result id, window end,
			// then window start.
			qualifierParameters = new NSMutableArray();
			qualifierParameters.addObject(resultId);
			qualifierParameters.addObject(endTimeNumber);
			qualifierParameters.addObject(startTimeNumber);
			qualifier = EOQualifier.qualifierWithQualifierFormat("( id_Result = %@ ) AND ( (startTime < %@ AND endTime > %@) )",qualifierParameters);
			fetchSpec = new EOFetchSpecification ("CallBack",qualifier,null);
			return ec.objectsWithFetchSpecification(fetchSpec);
			
		} catch (Throwable ex) {
			System.out.println("TestResultPlotter.callbacksForInterval: Failed adding callback to callbacks list for this result. Reason :" + ex);
			ex.printStackTrace(System.err);
			return new NSArray();
		}
	}

	/**
	 * Wraps the two arrays and title as the only entry under "Plots"; the parameters shadow the
	 * fields of the same names, so the arrays passed in are what gets plotted.
	 */
	private void _insertPlotArraysInSettings(GIFPlot plot, NSArray XData, NSArray YData, String plotTitle) {
		NSMutableDictionary settings, graphSubSettings;
		NSMutableArray plots;
		settings = new NSMutableDictionary();

		plots = new NSMutableArray();
		graphSubSettings = new NSMutableDictionary();
			graphSubSettings.setObjectForKey(XData, "XData");
			graphSubSettings.setObjectForKey(YData, "YData");
			graphSubSettings.setObjectForKey(plotTitle, "Title");
			plots.addObject(graphSubSettings);
			settings.setObjectForKey(plots, "Plots");
		plot.addContentsOfDictionary(settings);
	}
}
