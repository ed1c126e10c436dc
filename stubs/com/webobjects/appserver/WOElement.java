// Stand-in for the framework's templates and dynamic elements (com.webobjects.appserver): a
// component's <Name>.wo/<Name>.html holds <WEBOBJECT NAME="x">...</WEBOBJECT> tags, each declared
// in <Name>.wo/<Name>.wod as  x: Type { binding = key.path; other = "constant"; };  (constants:
// quoted strings, integers, YES). Type is a dynamic element below or a child component's class.
// Bindings no element reads are written as HTML attributes of its tag.
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a component's .html and .wod into a cached tree of static text and elements, then walks
 * that tree in one of three phases: taking form values, invoking an action, or appending HTML. In
 * each phase, elements read and set their bindings on the component by key-value coding, and
 * element IDs are the child indices along the walk path. The walk stops once an action has run.
 * Unlike WebObjects, which has a separate class for each dynamic element, this one class switches
 * on the declared type.
 */
class WOElement {
    static final int TakeValues = 0, InvokeAction = 1, AppendToResponse = 2;

    private static final Set<String> _ReadBindings = Set.of("value", "formatter", "numberformat", "action", "pageName", "string",
        "list", "item", "index", "condition", "negate", "filename", "data",
        "displayString", "selections", "selection", "noSelectionString", "multiple", "seconds");
    private static final Pattern _Comment = Pattern.compile("(\"(?:[^\"\\\\]|\\\\.)*\")|//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern _Declaration = Pattern.compile("(\\w+)\\s*:\\s*(\\w+)\\s*\\{((?:\"(?:[^\"\\\\]|\\\\.)*\"|[^}\"])*)\\}\\s*;?");
    private static final Pattern _Binding = Pattern.compile("(\\w+)\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^;]*?)\\s*;");
    private static final Pattern _Tag = Pattern.compile("<(/?)webobject(?:\\s+name\\s*=\\s*\"?([^\"\\s>]+)\"?)?\\s*>", Pattern.CASE_INSENSITIVE);
    private static final HashMap<String, List<Object>> _templates = new HashMap<String, List<Object>>();

    // a constant binding, else the binding is a key path (String)
    record Constant(Object value) {}

    final String _type;
    final Map<String, Object> _bindings;
    // static HTML (String) and elements
    final List<Object> _children = new ArrayList<Object>();

    private WOElement(String type, Map<String, Object> bindings) {
        _type = type;
        _bindings = bindings;
    }

    static String _resource(String name) {
        URL url = WOElement.class.getResource("/" + name);
        if (url == null) return null;
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // the parsed template of a component
    static List<Object> _template(String name) {
        List<Object> template = _templates.get(name);
        if (template != null) return template;
        String html = _resource(name + ".wo/" + name + ".html"), wod = _resource(name + ".wo/" + name + ".wod");
        if (html == null) throw new IllegalStateException("No template " + name + ".wo/" + name + ".html");
        Map<String, WOElement> declarations = new HashMap<String, WOElement>();
        Matcher m = _Declaration.matcher(wod == null ? "" : _Comment.matcher(wod).replaceAll(r -> r.group(1) == null ? "" : Matcher.quoteReplacement(r.group(1))));
        while (m.find()) {
            Map<String, Object> bindings = new LinkedHashMap<String, Object>();
            Matcher b = _Binding.matcher(m.group(3) + ";");
            while (b.find()) {
                bindings.put(b.group(1), _bindingValue(b.group(2)));
            }
            declarations.put(m.group(1), new WOElement(m.group(2), bindings));
        }
        ArrayList<List<Object>> open = new ArrayList<List<Object>>();
        open.add(template = new ArrayList<Object>());
        m = _Tag.matcher(html);
        int last = 0;
        while (m.find()) {
            List<Object> parent = open.get(open.size() - 1);
            parent.add(html.substring(last, m.start()));
            last = m.end();
            if (m.group(1).isEmpty()) {
                WOElement declaration = declarations.get(m.group(2));
                if (declaration == null) throw new IllegalStateException(name + ".wod declares no " + m.group(2));
                WOElement element = new WOElement(declaration._type, declaration._bindings);
                parent.add(element);
                open.add(element._children);
            } else {
                open.remove(open.size() - 1);
            }
        }
        template.add(html.substring(last));
        _templates.put(name, template);
        return template;
    }

    private static Object _bindingValue(String text) {
        if (text.startsWith("\"")) return new Constant(text.substring(1, text.length() - 1).replaceAll("\\\\(.)", "$1"));
        // Only YES becomes a constant here, so a bare NO is read as a key path, unlike a
        // WebObjects .wod, where NO is the constant false.
        if (text.equals("YES")) return new Constant(Boolean.TRUE);
        if (text.matches("\\d+")) return new Constant(Integer.valueOf(text));
        return text;
    }

    private Object _value(String binding, WOComponent component) {
        Object value = _bindings.get(binding);
        return value instanceof Constant ? ((Constant)value).value() : value == null ? null : NSKeyValueCoding.Utility.valueForKeyPath(component, (String)value);
    }

    private void _setValue(String binding, WOComponent component, Object value) {
        String path = (String)_bindings.get(binding);
        if (path == null) return;
        int dot = path.lastIndexOf('.');
        Object target = dot == -1 ? component : NSKeyValueCoding.Utility.valueForKeyPath(component, path.substring(0, dot));
        NSKeyValueCoding.Utility.takeValueForKey(target, value, path.substring(dot + 1));
    }

    private static boolean _isTrue(Object value) {
        return value instanceof Boolean ? (Boolean)value : value instanceof Number ? ((Number)value).doubleValue() != 0 : value != null;
    }

    static String _escaped(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Format _format(WOComponent component) {
        if (_bindings.containsKey("numberformat")) return new DecimalFormat((String)_value("numberformat", component));
        return (Format)_value("formatter", component);
    }

    // the value binding as text, through the formatter if any
    private String _formatted(WOComponent component) {
        Object value = _value("value", component);
        Format format = _format(component);
        return value == null ? "" : format != null ? format.format(value) : value.toString();
    }

    // an empty field sets null; text the formatter can't read sets nothing
    private void _takeFormatted(WOComponent component, String text) {
        Object value = text.isEmpty() ? null : text;
        Format format = _format(component);
        if (value != null && format != null) {
            try {
                value = format.parseObject(text);
            } catch (Exception e) {
                // Text the formatter can't parse is dropped without notice, unlike WebObjects,
                // which reports the failure to the component through
                // validationFailedWithException.
                return;
            }
        }
        _setValue("value", component, value);
    }

    // an image's data: NSData, or the bytes a GIFImage's imageData gives
    private static byte[] _bytes(Object data) {
        return data instanceof byte[] ? (byte[])data : ((NSData)data).bytes();
    }

    private String _attributes(WOComponent component) {
        StringBuilder attributes = new StringBuilder();
        for (String key : _bindings.keySet()) {
            if (!_ReadBindings.contains(key)) {
                attributes.append(" ").append(key).append("=\"").append(_escaped(String.valueOf(_value(key, component)))).append("\"");
            }
        }
        return attributes.toString();
    }

    private WOActionResults _action(WOComponent component, WOContext context) {
        context._actionInvoked = true;
        if (_bindings.containsKey("pageName")) return component.pageWithName((String)_value("pageName", component));
        return (WOActionResults)_value("action", component);
    }

    // walks elements in one phase; once an action has run, answers its result
    static WOActionResults _walk(List<Object> elements, WOComponent component, WOContext context, int phase) {
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) instanceof String) {
                if (phase == AppendToResponse) context._response.appendContentString((String)elements.get(i));
                continue;
            }
            context._elementID.add(i);
            WOActionResults result = ((WOElement)elements.get(i))._walk(component, context, phase);
            context._elementID.remove(context._elementID.size() - 1);
            if (context._actionInvoked) return result;
        }
        return null;
    }

    private WOActionResults _walk(WOComponent component, WOContext context, int phase) {
        String id = context._elementIDString();
        WORequest request = context.request();
        WOResponse response = context._response;
        WOActionResults result = null;
        switch (_type) {
            case "WOString":
                // The value is escaped in every case and an escapeHTML binding is not read, unlike
                // WebObjects, where escapeHTML = NO writes the text unescaped.
                if (phase == AppendToResponse) response.appendContentString(_escaped(_formatted(component)));
                return null;
            case "WOTextField":
            case "WOPasswordField":
            case "WOText":
                if (phase == TakeValues && request.formValueForKey(id) != null) _takeFormatted(component, (String)request.formValueForKey(id));
                if (phase == AppendToResponse) response.appendContentString(_type.equals("WOText") ? "<textarea name=\"" + id + "\"" + _attributes(component) + ">" + _escaped(_formatted(component)) + "</textarea>"
                    : "<input type=\"" + (_type.equals("WOTextField") ? "text" : "password") + "\" name=\"" + id + "\" value=\"" + _escaped(_formatted(component)) + "\"" + _attributes(component) + ">");
                return null;
            case "WOSubmitButton":
                if (phase == InvokeAction && request.formValueForKey(id) != null) return _action(component, context);
                if (phase == AppendToResponse) response.appendContentString("<input type=\"submit\" name=\"" + id + "\" value=\"" + _escaped(String.valueOf(_value("value", component))) + "\"" + _attributes(component) + ">");
                return null;
            case "WOImage":
                if (phase == AppendToResponse) {
                    // Bound data is inlined as a GIF data URI, unlike WebObjects, which serves it
                    // from a URL of its own and takes its type from the mimeType binding.
                    String src = _bindings.containsKey("filename") ? WOApplication.application().resourceManager().urlForResourceNamed((String)_value("filename", component), null, null, request)
                        : "data:image/gif;base64," + Base64.getEncoder().encodeToString(_bytes(_value("data", component)));
                    response.appendContentString("<img src=\"" + _escaped(src) + "\"" + _attributes(component) + ">");
                }
                return null;
            case "WOMetaRefresh":
                if (phase == InvokeAction && id.equals(context.senderID())) return _action(component, context);
                if (phase == AppendToResponse) response.appendContentString("<meta http-equiv=\"refresh\" content=\"" + _value("seconds", component) + ";url=" + context._componentActionURL() + "\">");
                return null;
            case "WOHyperlink":
                if (phase == InvokeAction && id.equals(context.senderID())) return _action(component, context);
                if (phase == AppendToResponse) response.appendContentString("<a href=\"" + _escaped(context._componentActionURL()) + "\"" + _attributes(component) + ">"
                    + (_bindings.containsKey("string") ? _escaped(String.valueOf(_value("string", component))) : ""));
                result = _walk(_children, component, context, phase);
                if (phase == AppendToResponse) response.appendContentString("</a>");
                return result;
            case "WOForm":
                if (phase == AppendToResponse) response.appendContentString("<form method=\"post\" action=\"" + context._componentActionURL() + "\"" + _attributes(component) + ">");
                result = _walk(_children, component, context, phase);
                if (phase == AppendToResponse) response.appendContentString("</form>");
                if (phase == InvokeAction && !context._actionInvoked && id.equals(context.senderID()) && _bindings.containsKey("action")) return _action(component, context);
                return result;
            case "WOBrowser":
            case "WOPopUpButton":
                // an option's value is its index in the list; the submit of the enclosing form sets the selection(s)
                List options = (List)_value("list", component);
                boolean browser = _type.equals("WOBrowser");
                if (phase == TakeValues && id.startsWith(context.senderID() + ".")) {
                    NSMutableArray chosen = new NSMutableArray();
                    for (Object value : request.formValues().containsKey(id) ? (NSArray)request.formValues().objectForKey(id) : new NSArray()) {
                        if (((String)value).matches("\\d{1,9}") && Integer.parseInt((String)value) < options.size()) chosen.addObject(options.get(Integer.parseInt((String)value)));
                    }
                    if (browser) _setValue("selections", component, chosen);
                    else _setValue("selection", component, chosen.lastObject());
                }
                if (phase == AppendToResponse) {
                    Object selection = _value(browser ? "selections" : "selection", component);
                    response.appendContentString("<select name=\"" + id + "\"" + (browser && _isTrue(_value("multiple", component)) ? " multiple" : "") + _attributes(component) + ">");
                    if (_bindings.containsKey("noSelectionString")) response.appendContentString("<option value=\"\">" + _escaped(String.valueOf(_value("noSelectionString", component))) + "</option>");
                    for (int i = 0; options != null && i < options.size(); i++) {
                        _setValue("item", component, options.get(i));
                        boolean selected = browser ? selection != null && ((List)selection).contains(options.get(i)) : options.get(i) == selection;
                        response.appendContentString("<option value=\"" + i + "\"" + (selected ? " selected" : "") + ">"
                            + _escaped(String.valueOf(_bindings.containsKey("displayString") ? _value("displayString", component) : options.get(i))) + "</option>");
                    }
                    response.appendContentString("</select>");
                }
                return null;
            case "WOConditional":
                return _isTrue(_value("condition", component)) != _isTrue(_value("negate", component)) ? _walk(_children, component, context, phase) : null;
            case "WORepetition":
                List list = (List)_value("list", component);
                // Only list, item and index are read, so a count binding has no effect, unlike the
                // WebObjects WORepetition, which repeats its content count times when no list is
                // bound.
                for (int i = 0; list != null && i < list.size() && !context._actionInvoked; i++) {
                    _setValue("item", component, list.get(i));
                    _setValue("index", component, i);
                    context._elementID.add(i);
                    result = _walk(_children, component, context, phase);
                    context._elementID.remove(context._elementID.size() - 1);
                }
                return result;
            default:
                // a child component, its bound keys set from its parent's values
                WOComponent child = component._children.get(this);
                if (child == null) {
                    child = WOApplication.application().pageWithName(_type, context);
                    child._parent = component;
                    component._children.put(this, child);
                }
                // Values flow only from parent to child here, and what the child sets is not
                // pushed back, unlike WebObjects, where a component that synchronizes variables
                // with its bindings (the default) hands them back to its parent after each phase.
                for (String key : _bindings.keySet()) {
                    child.takeValueForKey(_value(key, component), key);
                }
                if (phase == TakeValues) child.takeValuesFromRequest(request, context);
                if (phase == InvokeAction) return child.invokeAction(request, context);
                if (phase == AppendToResponse) child.appendToResponse(response, context);
                return null;
        }
    }
}
