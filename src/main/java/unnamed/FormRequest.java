package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Collects form controls and parameters and submits them as a GET or POST request
 */
public final class FormRequest {
	
	/**
	 * Form submit URI
	 */
	private final String action;
	/**
	 * Form submit method
	 */
	private final String method;

	/**
	 * Controls
	 */
	private final ObjectList controls = new ObjectList();
	
	/**
	 * Parameter list
	 */
	private Hashtable parameters;

	/**
	 * Transport
	 */
	private final Transport transport;
	
	/**
	 * Value source or null
	 */
	private final Describable valueSource;
	
	/**
	 * Construct a new FormRequest
	 * 
	 * @param ident form name or null
	 * @param action URI
	 * @param method GET or POST
	 * @param encoding encoding (unused)
	 * @param transport transport
	 * @param valueSource pass-through form value source or null
	 */
	public FormRequest(String ident, String action, String method, String encoding, Transport transport, Describable valueSource) {
		// Entity-escaped ampersands in the action are turned back into plain separators before the
		// URI is stored, so "a?x=1&amp;y=2" becomes "a?x=1&y=2".
		if (action != null) {
			action = StringUtil3.replaceAll(action, "&amp;", "&");
		}
		this.action = action;
		this.transport = transport;
		this.valueSource = valueSource;
		// The method is upper-cased so that submit can compare it exactly with "POST"; any other
		// value, including "get", is sent as GET. A null method throws here.
		this.method = method.toUpperCase();
	}

	/**
	 * Add a control to the form
	 * 
	 * @param control control
	 */
	public final void addControl(BaseItem control) {
		controls.add(control);
	}

	/**
	 * Add a form parameter, i.e. a hidden parameter
	 * 
	 * @param name name
	 * @param value pass-through or constant value
	 */
	public final void addParameter(String name, String value) {
		if (parameters == null) {
			parameters = new Hashtable();
		}
		// A null value is stored as an empty string, since the value stored in a Hashtable cannot
		// be null.
		if (value == null) {
			value = "";
		}
		parameters.put(name, value);
	}

	/**
	 * Collect pairs of GET/POST parameters
	 * 
	 * @param d source or null 
	 * @param disabled submitting control; other submit controls are skipped
	 * @return ParamList
	 */
	private ParamList collectParams(Describable d, BaseItem disabled) {
		ParamList pl;
		BaseItem c;

		// initial capacity
		int substrate;
		if (parameters != null) {
			// Example: 3 hidden parameters and 5 controls give an initial capacity of 8.
			substrate = parameters.size() + controls.size();
		} else {
			substrate = controls.size();
		}
		
		// copy parameters into list
		pl = new ParamList(substrate);
		if (parameters != null) {
			String k;
			String v;
			Enumeration e;
			e = parameters.keys();
			while (e.hasMoreElements()) {
				k = (String)e.nextElement();
				v = (String)parameters.get(k);
				// When a value source is given, its display name replaces every hidden parameter
				// value, not only some of them.
				if (d != null) {
					v = d.getDisplayName();
				}
				if (v == null) {
					v = "";
				}
				pl.add(k, v);
			}
		}
		
		// copy tags into list, stopping at the first empty slot
		String k, v;
		Object[] ca = controls.toArray();
		// The loop stops at the first null slot, so any controls stored after a null entry are
		// never submitted.
		for (int i= 0; i < ca.length && (c = (BaseItem)ca[i]) != null; i++) {
				
			// skip submit controls other than the submitting one
			if ("submit".equals(c.getProperty("type"))) {
				// Only the submit control that was passed in is sent; when null is passed, every
				// submit control is skipped.
				if (c != disabled) {
					continue;
				}
			}
			
			// get name or skip to next control
			k = (String)c.getProperty("name");
			if (k == null) {
				continue;
			}
			
			// default value
			v = (String)c.getProperty("value");
			
			if (c instanceof TextEditor) {
				
				// use string in text editor
				v = ((TextEditor)c).getString();
				
			} else if (c instanceof ChoiceGroup2) {
				
				// alter value if control is a select
				SelectOptions so = (SelectOptions)c.getProperty("select");
				// A choice group without a "select" property adds one pair per checked item under
				// the same name, so multiple selections repeat the name. It then skips the shared
				// value handling below.
				if (so == null) {
					// flags
					boolean[] f;
					ChoiceGroup2 cg;
					
					// append selected values
					cg = (ChoiceGroup2)c;
					f = new boolean[cg.size()];
					cg.getSelectedFlags(f);
					for (int j = 0; j < f.length; j++) {
						if (f[j]) {
							pl.add(k, cg.getChild(j).getProperty("value"));
						}
					}
					continue;
				} else {
					// A selected index of -1 is passed on to getValue unchanged.
					v = so.getValue(((ChoiceGroup2)c).getSelectedIndex());
				}
			}
			
			// submit pass-through value
			if (d != null) {
				// The value source overrides text editor and select values as well.
				v = d.getDisplayName();
			}
			
			// do not allow null
			if (v == null) {
				v = "";
			}

			pl.add(k, v);
		}
		return pl;
	}

	/**
	 * Build a GET request
	 * 
	 * @param disabledControl submitting control or null
	 * @return string
	 */
	private String buildQuery(BaseItem disabledControl) {
		StringBuffer sb;
		ParamList pl;
		
		String k;
		String sep = "?";
		String v;
		
		sb = new StringBuffer();
		// Parameters are URL-encoded but names are not, and "&" is the first separator when the
		// action already holds a query.
		sb.append(transport.resolveUrl(action));
		if (sb.toString().indexOf('?') >= 0) {
			sep = "&";
		}
		
		// collect parameters
		pl = collectParams(valueSource, disabledControl);
		
		// build query
		for (int i = 0; i < pl.size(); i++) {
			k = (String)pl.getName(i);
			v = (String)pl.getValue(i);
			v = StringUtil3.urlEncode(v);
			sb.append(sep).append(k).append('=').append(v);
			sep = "&";
		}
		
		return sb.toString();
	}

	/**
	 * Submit form to remote server
	 */
	public final void submit(BaseItem c) {
		if ("POST".equals(method)) {
			StringBuffer sb;
			ParamList pl;
			
			String k;
			String v;
			boolean b = false;
			
			sb = new StringBuffer();
			
			// collect parameters
			pl = collectParams(valueSource, c);
			
			// build query
			for (int i = 0; i < pl.size(); i++) {
				k = (String)pl.getName(i);
				v = (String)pl.getValue(i);
				v = StringUtil3.urlEncode(v);
				// The flag places "&" between pairs only, so there is no leading or trailing
				// separator in the body.
				if (b) sb.append('&');
				sb.append(k).append('=').append(v);
				b = true;
			}
			
			// initiate connection
			transport.navigateWithPost(transport.resolveUrl(action), sb.toString());
			
		} else {
			// build query
			String q;
			q = buildQuery(c);
			
			// initiate connection
			transport.navigate(q);
		}
	}
}
