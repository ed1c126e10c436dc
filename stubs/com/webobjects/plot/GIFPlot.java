// Stand-in for the framework's GIFPlot (com.webobjects.plot): a graph drawn from a property-list of
// settings into a GIF image. The settings are those of the .graph resources:
//   SizeInPixels = (width, height); Title = ...;
//   XAxis = { Title = ...; Min = ...; Max = ...; }; YAxis = { ... };
//   Plots = ( { Title = ...; XData = (x, ...); YData = (y, ...); }, ... );
// JFreeChart draws each plot as a line with its points; GIFImage encodes the result.
package com.webobjects.plot;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Map;

public class GIFPlot {

    private NSMutableDictionary _settings = new NSMutableDictionary();

    private GIFImage _gifImage;

    public void addContentsOfPathURL(URL url) {
        try (InputStream in = url.openStream()) {
            addContentsOfDictionary((NSDictionary)NSPropertyListSerialization.propertyListFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void addContentsOfDictionary(NSDictionary dictionary) {
        _merge(_settings, dictionary);
    }

    // nested dictionaries merge key by key; a plot replaces the plot of the same Title
    private static void _merge(NSMutableDictionary settings, NSDictionary dictionary) {
        for (Map.Entry<Object, Object> entry : dictionary.entrySet()) {
            Object key = entry.getKey(), value = entry.getValue(), old = settings.objectForKey(key);
            if (value instanceof NSDictionary) {
                NSMutableDictionary merged = new NSMutableDictionary(old instanceof NSDictionary ? (NSDictionary)old : new NSDictionary());
                _merge(merged, (NSDictionary)value);
                settings.setObjectForKey(merged, key);
            } else if ("Plots".equals(key) && old instanceof NSArray) {
                NSMutableArray plots = new NSMutableArray((NSArray)old);
                for (Object plot : (NSArray)value) {
                    int i = 0;
                    while (i < plots.count() && !((NSDictionary)plots.objectAtIndex(i)).objectForKey("Title").equals(((NSDictionary)plot).objectForKey("Title"))) i++;
                    if (i < plots.count()) plots.set(i, plot); else plots.addObject(plot);
                }
                settings.setObjectForKey(plots, key);
            } else {
                settings.setObjectForKey(value, key);
            }
        }
    }

    public NSDictionary settings() {
        return _settings;
    }

    // forgets the image drawn from earlier settings
    public void flush() {
        _gifImage = null;
    }

    public void generateGraph() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        NSArray plots = (NSArray)_settings.objectForKey("Plots");
        for (int i = 0; plots != null && i < plots.count(); i++) {
            NSDictionary plot = (NSDictionary)plots.objectAtIndex(i);
            NSArray xData = (NSArray)plot.objectForKey("XData"), yData = (NSArray)plot.objectForKey("YData");
            // in the order given: a step curve has two points at the same x
            XYSeries series = new XYSeries((String)plot.objectForKey("Title"), false, true);
            for (int j = 0; xData != null && yData != null && j < Math.min(xData.count(), yData.count()); j++) {
                series.add(_number(xData.objectAtIndex(j)), _number(yData.objectAtIndex(j)));
            }
            dataset.addSeries(series);
        }
        NSDictionary xAxis = _axis("XAxis"), yAxis = _axis("YAxis");
        JFreeChart chart = ChartFactory.createXYLineChart((String)_settings.objectForKey("Title"), (String)xAxis.objectForKey("Title"),
                (String)yAxis.objectForKey("Title"), dataset, PlotOrientation.VERTICAL, dataset.getSeriesCount() > 1, false, false);
        // a small title leaves the room of a 400 x 200 image to the data
        if (chart.getTitle() != null) chart.getTitle().setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        XYPlot xyPlot = chart.getXYPlot();
        xyPlot.setBackgroundPaint(Color.WHITE);
        xyPlot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        xyPlot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        ((XYLineAndShapeRenderer)xyPlot.getRenderer()).setDefaultShapesVisible(true);
        _setRange(xyPlot.getDomainAxis(), xAxis);
        _setRange(xyPlot.getRangeAxis(), yAxis);
        NSArray size = (NSArray)_settings.objectForKey("SizeInPixels");
        BufferedImage image = chart.createBufferedImage(_number(size.objectAtIndex(0)).intValue(), _number(size.lastObject()).intValue(), BufferedImage.TYPE_INT_RGB, null);
        _gifImage = new GIFImage(image);
    }

    private NSDictionary _axis(String name) {
        Object axis = _settings.objectForKey(name);
        return axis instanceof NSDictionary ? (NSDictionary)axis : new NSDictionary();
    }

    // Min and Max, when set, replace the bounds that fit the data
    private static void _setRange(ValueAxis axis, NSDictionary settings) {
        // all-equal data still get an axis a unit wide, not one of rounding noise
        axis.setAutoRangeMinimumSize(1);
        double lower = settings.objectForKey("Min") != null ? _number(settings.objectForKey("Min")).doubleValue() : axis.getLowerBound();
        double upper = settings.objectForKey("Max") != null ? _number(settings.objectForKey("Max")).doubleValue() : axis.getUpperBound();
        if (upper > lower) {
            axis.setRange(lower, upper);
        }
    }

    // data are strings, formatted numbers ("1,234.5") included
    private static Number _number(Object value) {
        String string = value.toString().trim();
        ParsePosition position = new ParsePosition(0);
        Number number = NumberFormat.getNumberInstance().parse(string, position);
        if (number != null && position.getIndex() == string.length()) {
            return number;
        }
        return Double.valueOf(string);
    }

    public GIFImage gifImage() {
        if (_gifImage == null) {
            generateGraph();
        }
        return _gifImage;
    }

    public NSData imageData() {
        return new NSData(gifImage().imageData());
    }
}
