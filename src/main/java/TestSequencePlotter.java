/*
 * Builds a GIF chart of a test sequence. The base graph settings come from the TestSequence.graph
 * resource. An "expected" curve and the X-axis maximum are derived from each record's testCase,
 * and a "real" curve can later be added from measured pairs. Every change is followed by flush and
 * generateGraph, so imageData and the size getters reflect the current settings. The constructor
 * calls setTestSequence, so an image exists before anything reads it.
 */
import com.webobjects.appserver.WOApplication;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.plot.GIFPlot;

import java.net.URL;

public class TestSequencePlotter {
  /**
   * Holds every setting and the rendered image; each method either adds to this one object or
   * reads from it.
   */
  GIFPlot plot = new GIFPlot();

  NSArray _testSequence;

  public TestSequencePlotter(NSArray testSequence) {
    // The graph resource supplies the base settings, including the SizeInPixels entry that
    // imageWidth and imageHeight read.
    URL path = WOApplication.application().resourceManager().pathURLForResourceNamed("TestSequence.graph", null, null);
    plot.addContentsOfPathURL(path);
    setTestSequence(testSequence);
  }

  public long testSequenceDuration() {
    long seqDuration = 0;

    // The compound += narrows each added double back to a long, so fractions are dropped at every
    // step: durations of 1.5 and 1.5 sum to 2. A null sequence gives 0.
    for (int i = 0; _testSequence != null && i < _testSequence.count(); i++) {
      seqDuration += ((TestCase)((EOGenericRecord)_testSequence.objectAtIndex(i)).valueForKey("testCase")).duration().doubleValue();
    }

    return seqDuration;
  }

  public void setTestSequence(NSArray testSequence) {
    _testSequence = testSequence;
    // The curve and the axis maximum are both merged into the plot settings before one
    // regeneration.
    insertTestSequenceInSettings(_testSequence);
    NSMutableDictionary dict = new NSMutableDictionary();
    NSMutableDictionary xAxis = new NSMutableDictionary();
    // The X axis ends at the total duration, so the expected curve spans the full width. An empty
    // or missing sequence gives "0".
    xAxis.setObjectForKey(""+testSequenceDuration(), "Max");
    dict.setObjectForKey(xAxis, "XAxis");
    plot.addContentsOfDictionary(dict);
    plot.flush();
    plot.generateGraph();
  }

  public GIFPlot plotSequence() {
    return plot;
  }

  // for the image element to know how large it should be...
  public String imageWidth() {
    // SizeInPixels is taken as an array of strings with width first; imageHeight reads its last
    // element.
    return (String)((NSArray)plot.settings().valueForKey("SizeInPixels")).objectAtIndex(0);
  }

  public String imageHeight() {
    return (String)((NSArray)plot.settings().valueForKey("SizeInPixels")).lastObject();
  }

  protected void insertTestSequenceInSettings(NSArray testSequence) {
    long xValue = 0;
    NSMutableArray xValues, yValues;

    // With no sequence, no expected curve is added and the earlier settings stay as they are.
    if (testSequence == null) {
      return;
    }

    xValues = new NSMutableArray();
    yValues = new NSMutableArray();

    xValues.addObject("0");
    yValues.addObject("0");

    // Each test case adds two points, a step from its start count to its stop count over its
    // duration. Two cases lasting 10 and 20, with counts 5 to 3 and 4 to 0, give X 0,0,10,10,30,30
    // and Y 0,5,3,4,0,0. The leading and trailing zero points tie the curve to the axis.
    for (int i = 0; i < testSequence.count(); i++) {
      TestCase testCase = (TestCase)((EOGenericRecord)testSequence.objectAtIndex(i)).valueForKey("testCase");
      long duration = testCase.duration();
      int startCount = testCase.clientStartCount().intValue();
      int stopCount = testCase.clientStopCount().intValue();

      xValues.addObject("" + xValue);
      yValues.addObject("" + startCount);
      xValue += duration;
      xValues.addObject("" + xValue);
      yValues.addObject("" + stopCount);
    }

    xValues.addObject("" + xValue);
    yValues.addObject("0");

    _insertPlotArraysInSettings(xValues, yValues, "expected");
  }

  // After this method is called, clients have to refresh the browser:

  public void preparePlotForRefresh(NSArray newPlotArray) {
    // A null array only regenerates the image from the current settings.
    if (newPlotArray != null) {
      insertPlotArrayInSettings(newPlotArray, "real");
    }
    plot.flush();
    plot.generateGraph();
  }

  private void insertPlotArrayInSettings(NSArray plotArray, String plotName) {
    NSMutableArray xValues, yValues;
    xValues = new NSMutableArray();
    yValues = new NSMutableArray();

    // Each element is a pair whose first item is X and whose last item is Y, both strings; a
    // one-element pair uses the same value for both.
    for (int i = 0; i < plotArray.count(); i++) {
      NSArray pair = (NSArray)plotArray.objectAtIndex(i);
      String xValue = (String)pair.objectAtIndex(0);
      String yValue = (String)pair.lastObject();
      xValues.addObject(xValue);
      yValues.addObject(yValue);
    }

    _insertPlotArraysInSettings(xValues, yValues, plotName);
  }

  /**
   * Wraps the two columns as the single entry of a Plots array and merges that into the plot
   * settings under the given title.
   */
  private void _insertPlotArraysInSettings(NSArray xValues, NSArray yValues, String plotName) {
    NSMutableDictionary settings = new NSMutableDictionary();
    NSMutableArray plots = new NSMutableArray();
    NSMutableDictionary aPlot = new NSMutableDictionary();
    aPlot.setObjectForKey(xValues, "XData");
    aPlot.setObjectForKey(yValues, "YData");
    aPlot.setObjectForKey(plotName, "Title");
    plots.addObject(aPlot);
    settings.setObjectForKey(plots, "Plots");
    plot.addContentsOfDictionary(settings);
  }

  public NSData imageData() {
    return plot.imageData();
  }

}
