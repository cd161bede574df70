/*
 * Parses two backtick-delimited line formats into nested HashMaps for the scraper. setInputTree
 * reads request-side lines such as url, postparam and headerparam, checks each key and its minimum
 * argument count, may remove entries from the caller's postdata map, and stores the resulting
 * lists and maps in inputTree. setOutputTree tokenizes extraction lines (record, context, field,
 * innerrecord, cookie) and hands them to getCommandTree, which tracks the open record, innerrecord
 * and context to decide where each field lands. validateCommandTree then rejects record contexts
 * without fields before the tree is stored in outputTree. Blank lines and lines starting with #
 * are skipped, and each violation raises ScraperException.
 */
package com.wellato.scrapper.gc;

import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * parsing input DSL and converting them into HashMap
 */
public class ServiceDSL {

	/**
	 * Holds the tree from setOutputTree; it is assigned only after validateCommandTree passes, so
	 * a failed parse leaves the previous value in place.
	 */
	public HashMap<?, ?> outputTree;
	/**
	 * Holds the map built by setInputTree, with keys urllist, paramkey, headerkey, repurlparamkey,
	 * repeatpostparamkey, optionalpostparam, optionalheaderparam, postparamstr, propkeyname and,
	 * only when a file line appears, file.
	 */
	public HashMap<?, ?> inputTree;

	private String inputString;

	public String getInputString() {
		return inputString;
	}

	public void setInputString(String inputString) {
		this.inputString = inputString;
	}

	public HashMap<?, ?> getInputTree() {
		return inputTree;
	}

	/**
	 * Builds inputTree from content one line at a time. postdata is both read and changed: an
	 * optional param marked ignore whose postdata value is null is removed from postdata. The map
	 * is assigned only when every line parses, so an exception leaves inputTree unchanged. Empty
	 * content yields empty lists and an empty postparamstr.
	 */
	public void setInputTree(String content,HashMap postdata,BufferedWriter writer)throws ScraperException{

		HashMap mainHash = new HashMap();
		ArrayList urlList = new ArrayList();
		ArrayList paramKey = new ArrayList();
		ArrayList headerkey = new ArrayList();
		ArrayList repurlparamkey = new ArrayList();
		ArrayList repeatpostparamkey = new ArrayList();
		ArrayList propkeyname = new ArrayList();
		HashMap optionalpostparam=new HashMap();
		HashMap optionalHeaderParam=new HashMap();
		
		// minimum number of backtick-separated arguments per input key
		HashMap<String, Integer> inputValidator = new HashMap<String, Integer>();
		inputValidator.put("url", 3);

		inputValidator.put("postparam", 2);
		inputValidator.put("headerparam", 2);
		inputValidator.put("optionalheaderparam", 3);
		inputValidator.put("repurlparam", 2);
		inputValidator.put("postparamstr", 2);
		inputValidator.put("repeatpostparam", 2);
		inputValidator.put("optionalpostparam", 3);
		inputValidator.put("propkeyname", 2);
		inputValidator.put("file", 2);

		// Only one postparamstr is kept; a later line overwrites an earlier one.
		String postparamstr="";

		String[] splitdata = content.split("\n");
		int splitdataLen = splitdata.length;
		for (int i = 0; i < splitdataLen; i++) {

			if (splitdata[i].trim().length() == 0 || splitdata[i].trim().startsWith("#")) {
				continue;
			}

			// String.split drops trailing empty strings, so a line ending in a backtick counts one
			// argument fewer; postparam`k` gives length 2 and takes the key-only path.
			String[] args = splitdata[i].trim().split("`");
			int argsLength = args.length;
			String inputKey = args[0].trim();

			// The key lookup is case-sensitive, so the equalsIgnoreCase branches below only ever
			// see the exact lowercase keys listed above.
			if (!inputValidator.containsKey(inputKey)) {
				throw new ScraperException(ScrapperMain.Input_param_not_supported_ERROR, "Scrapper does'nt support :"+inputKey+" as input param");
			}else
			{
				// Only a minimum is enforced; extra arguments are accepted, and several keys
				// simply ignore them.
				if(inputValidator.get(inputKey)>argsLength)
				{
					throw new ScraperException(ScrapperMain.Input_args_not_supported_ERROR, "Expecting "+inputValidator.get(inputKey)+" arguments, got "+argsLength+" arguments for "+inputKey);
				}
			}

			if (inputKey.equalsIgnoreCase("url")) {

				HashMap urlhash = new HashMap();
				urlhash.put("url", args[1].trim());
				urlhash.put("calltype", args[2].trim());

				// Optional url flags are matched by position and argument count. With 4 arguments
				// the single flag may be mr, encode, NormalSpace or a connection library name,
				// each stored under its own key with the text as written.
				if(argsLength==4)
				{
					if (args[3].trim().equalsIgnoreCase("mr")) {				
						urlhash.put("javascriptswitch", args[3].trim());
					}
					else if (args[3].trim().equalsIgnoreCase("encode")) {				
						urlhash.put("encode", args[3].trim());
					}else if (args[3].trim().equalsIgnoreCase("NormalSpace")) {
						urlhash.put("normalspace", args[3].trim());
					}
					if(args[3].trim().equalsIgnoreCase("urlconnection"))
					{
						urlhash.put("conlib", args[3].trim()); 
					}else if(args[3].trim().equalsIgnoreCase("httpclient"))
					{
						urlhash.put("conlib", args[3].trim()); 
					}


				}else if(argsLength==5)
				{
					// With 5 arguments, if the fourth is mr the fifth may be encode or
					// NormalSpace; otherwise the fourth may be encode and the fifth NormalSpace.
					// For url`U`C`mr`encode this stores javascriptswitch=mr and encode=encode. The
					// fifth is also checked as a connection library.
					if (args[3].trim().equalsIgnoreCase("mr")) {				
						urlhash.put("javascriptswitch", args[3].trim());
						if (args[4].trim().equalsIgnoreCase("encode")) {				
							urlhash.put("encode", args[4].trim());
						}else if (args[4].trim().equalsIgnoreCase("NormalSpace")) {
							urlhash.put("normalspace", args[4].trim());
						}
					}else
					{
						if (args[3].trim().equalsIgnoreCase("encode")) {				
							urlhash.put("encode", args[3].trim());
						}

						if (args[4].trim().equalsIgnoreCase("NormalSpace")) {
							urlhash.put("normalspace", args[4].trim());
						}
					}
					if(args[4].trim().equalsIgnoreCase("urlconnection"))
					{
						urlhash.put("conlib", args[4].trim()); 
					}else if(args[4].trim().equalsIgnoreCase("httpclient"))
					{
						urlhash.put("conlib", args[4].trim()); 
					}

				}else if (argsLength==6) {

					// With 6 arguments each position has one meaning: mr, then encode, then
					// NormalSpace or a connection library in the last slot.
					if (args[3].trim().equalsIgnoreCase("mr")) {				
						urlhash.put("javascriptswitch", args[3].trim());
					}
					if (args[4].trim().equalsIgnoreCase("encode")) {				
						urlhash.put("encode", args[4].trim());
					}
					if (args[5].trim().equalsIgnoreCase("NormalSpace")) {					
						urlhash.put("normalspace", args[5].trim());
					}			
					if(args[5].trim().equalsIgnoreCase("urlconnection"))
					{
						urlhash.put("conlib", args[5].trim()); 
					}else if(args[5].trim().equalsIgnoreCase("httpclient"))
					{
						urlhash.put("conlib", args[5].trim()); 
					}


				}else
				{
					// Exactly 3 arguments, or more than 6, set javascriptswitch to the string 0
					// and no other flag. In the 4 to 6 cases javascriptswitch is present only when
					// mr is given.
					urlhash.put("javascriptswitch", "0");
				}


				urlList.add(urlhash);
			}
			if (inputKey.equalsIgnoreCase("postparam")) {
				// A non-blank value is joined to the key with a backtick, so postparam`q`abc
				// stores q`abc; a value that trims to empty stores the key alone.
				if(argsLength==3)
				{
					String val=args[2].trim();
					if(val.length()>0)
					{
					paramKey.add(args[1].trim()+"`"+val);
					}else
					{
						paramKey.add(args[1].trim());	
					}
				}else
				{
				paramKey.add(args[1].trim());
				}
			}
			if (inputKey.equalsIgnoreCase("headerparam")) {
				headerkey.add(args[1].trim());
			}
			if (inputKey.equalsIgnoreCase("optionalheaderparam")) {
				// Three arguments give a key and a value. The value ignore makes the header depend
				// on postdata: a non-null entry adds the key to headerkey, a null entry is removed
				// from postdata and the header dropped, and a missing entry throws.
				if(argsLength==3)
				{
					String optKey=args[1].trim();
					String optValue=args[2].trim();

					if(optValue.equals("ignore"))
					{
						if(postdata.containsKey(optKey))
						{
							if(null==postdata.get(optKey))
							{
								postdata.remove(optKey);
							}
							else
							{
								headerkey.add(optKey);
							}
						}else
						{
							throw new ScraperException(ScrapperMain.Optheaderparam_ERROR2, "Please pass optionalheaderparam "+optKey+" from ui/servicedef");
						}

					}else
					{
						// The literal two-character values "" or '' stand for an empty string; any
						// other value is stored in optionalHeaderParam under the key as written.
						if(optValue.equalsIgnoreCase("\"\"")||optValue.equalsIgnoreCase("''"))
						{
							optionalHeaderParam.put(optKey,"");
						}
						else{
							optionalHeaderParam.put(optKey,optValue);
						}

					}
				}else
				{
					// With four or more arguments the third is an original key; this form is
					// accepted only with ignore, and a non-empty original key is recorded as
					// alias`original in headerkey.
					String optKey=args[1].trim();
					String optOriginalKey=args[2].trim();
					String optValue=args[3].trim();

					if(optValue.equals("ignore"))
					{
						if(postdata.containsKey(optKey))
						{
							if(null==postdata.get(optKey))
							{
								postdata.remove(optKey);
							}
							else
							{
								if(optOriginalKey.length()>0)
								{
									headerkey.add(optKey+"`"+optOriginalKey);
								}else
								{
									headerkey.add(optKey);
								}
							}
						}else
						{
							throw new ScraperException(ScrapperMain.Optheaderparam_ERROR2, "Please pass optionalheaderparam "+optKey+" from ui/servicedef");
						}

					}else
					{
						throw new ScraperException(ScrapperMain.Optheaderparam_ERROR1, "if optionalheaderparam is ignore type only then scrapper tool support alias, original keys as input");
					}
				}		
			}	
			if (inputKey.equalsIgnoreCase("repurlparam")) {
				repurlparamkey.add(args[1].trim());
			}
			if (inputKey.equalsIgnoreCase("postparamstr")) {
				postparamstr=args[1].trim();
			}
			if (inputKey.equalsIgnoreCase("repeatpostparam")) {
				repeatpostparamkey.add(args[1].trim());
			}
			if (inputKey.equalsIgnoreCase("optionalpostparam")) {

				// Same rules as optionalheaderparam, except that with three arguments and ignore,
				// a key absent from postdata is skipped without an exception.
				if(argsLength==3)
				{
					String optKey=args[1].trim();
					String optValue=args[2].trim();

					if(optValue.equals("ignore"))
					{
						if(postdata.containsKey(optKey))
						{
							if(null==postdata.get(optKey))
							{
								postdata.remove(optKey);
							}
							else
							{
								paramKey.add(optKey);
							}
						}

					}else
					{
						if(optValue.equalsIgnoreCase("\"\"")||optValue.equalsIgnoreCase("''"))
						{
							optionalpostparam.put(optKey,"");
						}
						else{
							optionalpostparam.put(optKey,optValue);
						}

					}
				}else
				{
					// Alias form, accepted only with ignore; here a missing postdata key throws,
					// and a non-empty original key is stored as alias`original in paramKey.
					String optKey=args[1].trim();
					String optOriginalKey=args[2].trim();
					String optValue=args[3].trim();

					if(optValue.equals("ignore"))
					{
						if(postdata.containsKey(optKey))
						{
							if(null==postdata.get(optKey))
							{
								postdata.remove(optKey);
							}
							else
							{
								if(optOriginalKey.length()>0)
								{
									paramKey.add(optKey+"`"+optOriginalKey);
								}else
								{
									paramKey.add(optKey);
								}
							}
						}else
						{
							throw new ScraperException(ScrapperMain.Optpostparam_ERROR2, "Please pass optionalpostparam "+optKey+" from ui/servicedef");
						}
					}else
					{
						throw new ScraperException(ScrapperMain.Optpostparam_ERROR1, "if optionalpostparam is ignore type only then scrapper tool support 2 keys as input");
					}
				}
			}

			if (inputKey.equalsIgnoreCase("propkeyname")) {
				propkeyname.add(args[1].trim());
			}
			if (inputKey.equalsIgnoreCase("file")) {
				// The last file line wins.
				mainHash.put("file", args[1].trim());
			}
		}

		mainHash.put("urllist", urlList);
		mainHash.put("paramkey", paramKey);
		mainHash.put("headerkey", headerkey);
		mainHash.put("repurlparamkey", repurlparamkey);
		mainHash.put("repeatpostparamkey", repeatpostparamkey);
		mainHash.put("optionalpostparam", optionalpostparam);
		mainHash.put("optionalheaderparam", optionalHeaderParam);
		mainHash.put("postparamstr",postparamstr);
		mainHash.put("propkeyname", propkeyname);
		inputTree = mainHash;
	}

	public HashMap<?, ?> getOutputTree() {
		return outputTree;
	}

	/**
	 * Rejects the tree when any context in a record's contexts list has no fields, unless its
	 * xpath is {{reset}}. Only each record's own contexts list is visited, not contexts held in
	 * innerrecords. A record with no context still holds the empty placeholder list, so the inner
	 * loop does nothing.
	 */
	private static void validateCommandTree(HashMap tree,BufferedWriter writer) throws ScraperException {
		
		ArrayList records = (ArrayList) tree.get("records");
		for (int i = 0; i < records.size(); i++) {
			HashMap r = (HashMap) records.get(i);
			ArrayList context = (ArrayList) r.get("contexts");
			for (Object c : context) {
				
				ArrayList fields = (ArrayList) ((HashMap) c).get("fields");
				String context_xpath = ((HashMap) c).get("xpath").toString();
				if (fields.size() == 0 && !"{{reset}}".equals(context_xpath)) {
					// When ScrapperMain.DEBUG is ALL the message is also written to writer before
					// throwing; the same pattern repeats for each error in this class.
					if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
					{
					ScrapperUtil.print("Empty context not allowed, please provide some value.",writer);
					}
					throw new ScraperException(ScrapperMain.Context_Empty_ERROR, "Empty context not allowed, please provide some value.");
				}
			}
		}
	}

	// each tree node has a fields and contexts. fields is a list of field
	// commands.
	// while contexts is a list of context commands.
	// each context command will have two value, inside which there are [context
	// xpath] and and its [field commands]
	private static HashMap getCommandTree(ArrayList commands,BufferedWriter writer) throws ScraperException {
		// Walks commands in order, keeping cursors for the open record, innerrecord and context;
		// each field attaches to whichever of these is innermost open. The tree holds flds_only
		// for fields seen before any record, records, and cookie. Name sets enforce uniqueness per
		// scope and are replaced when their scope starts again.
		HashMap tree = new HashMap();

		// isolated individual field commands.
		// field_nms is a set which will help in maintaining unique names of
		// fields for individual tuple or any other context.
		ArrayList flds_only = new ArrayList();
		tree.put("flds_only", flds_only);

		ArrayList records = new ArrayList(); // field commands can also be given
												// in records array
		tree.put("records", records);

		// initialize a hash record
		HashMap cur_rec = new HashMap();
		HashMap cur_ctx = new HashMap();

		// individual records could be onn records array or any other array.
		ArrayList fields = new ArrayList();
		ArrayList contexts = new ArrayList();
		ArrayList contextFields = new ArrayList();
		ArrayList innerfields = new ArrayList();

		HashMap innerrecord = new HashMap();
		ArrayList inner_rec_array = new ArrayList();
		String cookieName="";
		tree.put("cookie", cookieName);
		int cookie_temp=0;
		HashSet field_nms = new HashSet();
		HashSet record_nms = new HashSet();
		HashSet record_fields_nms = new HashSet();
		HashSet innerrecord_nms = new HashSet();
		HashSet innerrecord_fields_nms = new HashSet();
		HashSet context_nms = new HashSet();
		HashSet context_fields_nms = new HashSet();
		HashSet innerrecord_context_nms = new HashSet();

		for (int i = 0; i < commands.size(); i++) {
			String[] cmd = (String[]) commands.get(i);
			String name = cmd[0];
			// args has four slots: tokens after the name fill them in order and unused slots stay
			// empty strings, so a missing extras becomes "". More than four tokens after the name
			// throw ArrayIndexOutOfBoundsException.
			String[] args = { "", "", "", "" };
			int cmdLength = cmd.length;
			int count = 0;
			for (int j = 1; j < cmdLength; j++) {
				args[count] = cmd[j];
				count++;
			}

			HashMap t = new HashMap();

			if (name.equalsIgnoreCase("field")) {
				t.put("fldname", args[0]);
				t.put("xpath", args[1]);
				t.put("extras", args[2]);
				// cur_rec starts as an empty map, so until the first record line every field is
				// top-level and its name must be unique among top-level fields.
				if (cur_rec == null || cur_rec.size() == 0) {
					if (field_nms.contains(args[0])) {
						if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
					    {
						ScrapperUtil.print("Individual field names should be unique through out the dsl: " + args[0],writer);
					    }
						throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR, "Individual field names should be unique through out the dsl: " + args[0]);
					} else {
						flds_only.add(t);
						field_nms.add(args[0]);
					}
				} else {
					// innerrecord != null && innerrecord.size() != 0
					if (innerrecord != null && innerrecord.size() != 0) {
						// Inside an open innerrecord a field goes to the current context if one
						// has been opened since the innerrecord, otherwise to the innerrecord's
						// own fields.
						if (cur_ctx != null && cur_ctx.size() != 0) {
							if (context_fields_nms.contains(args[0])) {
								if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							    {
								ScrapperUtil.print("field name inside context should be unique through out the current context: "
										+ args[0],writer);
							    }
								throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR,
										"field name inside context should be unique through out the current context: " + args[0]);
							}
							contextFields.add(t);
							cur_ctx.put("fields", contextFields);
							context_fields_nms.add(args[0]);
						} else {
							if (innerrecord_fields_nms.contains(args[0])) {
								if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							    {
								ScrapperUtil.print("fields name inside innerrecord should be unique through out the current innerrecord: "
										+ args[0],writer);
							    }
								throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR,
										"field name inside innerrecord should be unique through out the current innerrecord: " + args[0]);
							}
							innerfields.add(t);
							innerrecord.put("fields", innerfields);
							innerrecord_fields_nms.add(args[0]);
						}
					} else {
						// cur_ctx != null && cur_ctx.size()!=0
						if (cur_ctx != null && cur_ctx.size() != 0) {
							if (context_fields_nms.contains(args[0])) {
								if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							    {
								ScrapperUtil.print("field name inside context should be unique through out the current context: "
										+ args[0],writer);
							    }
								throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR,
										"field name inside context should be unique through out the current context: " + args[0]);
							}
							contextFields.add(t);
							cur_ctx.put("fields", contextFields);
							context_fields_nms.add(args[0]);
						} else {
							if (record_fields_nms.contains(args[0])) {
								if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
							    {
								ScrapperUtil.print("fields name inside record should be unique through out the current record: "
										+ args[0],writer);
							    }
								throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR,
										"field name inside record should be unique through out the current record: " + args[0]);
							}
							fields.add(t);
							cur_rec.put("fields", fields);
							record_fields_nms.add(args[0]);
						}
					}
				}
			} else if (name.equalsIgnoreCase("record")) {

				if (record_nms.contains(args[0])) {
					if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
				    {
					ScrapperUtil.print("record name should be unique through out the dsl file: " + args[0],writer);
				    }
					throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR, "record name should be unique through out the dsl file: " + args[0]);
				}
				// reset list after every record
				fields = new ArrayList();
				record_fields_nms = new HashSet();

				t.put("recid", args[0]);
				t.put("xpath", args[1]);
				t.put("extras", args[2]);

				cur_rec = new HashMap();
				// One empty list is shared as the placeholder for fields, contexts and innerrecord
				// until each is replaced by its own list on first use; putAll then adds recid,
				// xpath and extras, which also makes cur_rec non-empty.
				ArrayList fake = new ArrayList();
				cur_rec.put("fields", fake);
				cur_rec.put("contexts", fake);
				cur_rec.put("innerrecord", fake);
				cur_rec.putAll(t);
				records.add(cur_rec);

				cur_ctx = new HashMap(); // so that context starts form scratch
				context_nms = new HashSet();
				contexts = new ArrayList();

				innerrecord_nms = new HashSet();
				inner_rec_array = new ArrayList();
				innerrecord = new HashMap();
				record_nms.add(args[0]);

			} else if (name.equalsIgnoreCase("context")) {

				if (cur_rec == null || cur_rec.size() == 0) {
					if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
				    {
					ScrapperUtil.print("Context command - can only be used inside a record",writer);
				    }
					throw new ScraperException(ScrapperMain.Context_not_inside_Record_ERROR, "Context command - can only be used inside a record");
				}

				// {{reset}} closes the current context without adding anything to the tree; later
				// fields go to the open innerrecord or record.
				if (args[0].toString().equalsIgnoreCase("{{reset}}")) {
					cur_ctx = null;
					contextFields = null;
				} else {

					cur_ctx = new HashMap();
					context_fields_nms = new HashSet();
					contextFields = new ArrayList();
					cur_ctx.put("xpath", args[0]);
					cur_ctx.put("fields", contextFields);
					// contexts is the innerrecord's list while an innerrecord is open and the
					// record's list otherwise, so this add lands in the right parent.
					contexts.add(cur_ctx);

					if (innerrecord != null && innerrecord.size() != 0) {
						if (innerrecord_context_nms.contains(args[0])) {
							if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
						    {
							ScrapperUtil.print("context name inside innerrecord should be unique through out the current innerrecord: "
									+ args[0],writer);
						    }
							throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR,
									"context name inside innerrecord should be unique through out the current innerrecord: " + args[0]);
						}
						innerrecord_context_nms.add(args[0]);
					} else {
						if (context_nms.contains(args[0])) {
							if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
						    {
							ScrapperUtil.print("context name inside record should be unique through out the current record: " + args[0],writer);
						    }
							throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR,
									"context name inside record should be unique through out the current record: " + args[0]);
						}
						// Re-putting is needed because the record first holds the shared
						// placeholder list.
						cur_rec.put("contexts", contexts);
						context_nms.add(args[0]);
					}

				}

			} else if (name.equalsIgnoreCase("innerrecord")) {

				if (cur_rec == null || cur_rec.size() == 0) {
					if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
				    {
					ScrapperUtil.print("innerrecord command - can only be used inside a record or innerrecord",writer);
				    }
					throw new ScraperException(ScrapperMain.Innerrecord_not_inside_Record_ERROR, "innerrecord command - can only be used inside a record or innerrecord");
				}

				if (args[0].toString().equalsIgnoreCase("{{reset}}")) {
					// {{reset}} closes the innerrecord. Later fields and contexts attach to the
					// record again, continuing from the record's own contexts.
					innerrecord = null;
					// The copy means later contexts never modify the shared placeholder when the
					// record had no context yet.
					contexts = new ArrayList((ArrayList) cur_rec.get("contexts"));
				} else {
					if (innerrecord_nms.contains(args[0])) {
						if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
					    {
						ScrapperUtil.print("innerrecord name inside record should be unique through out the current innerrecord: " + args[0],writer);
					    }
						throw new ScraperException(ScrapperMain.Field_record_key_repeat_ERROR,
								"innerrecord name inside record should be unique through out the current record: " + args[0]);
					}

					// An innerrecord keeps only recid and xpath; a third argument is not stored.
					t.put("recid", args[0]);
					t.put("xpath", args[1]);

					innerrecord = new HashMap();
					innerrecord_fields_nms = new HashSet();
					innerfields = new ArrayList();
					innerrecord_context_nms = new HashSet();
					contexts = new ArrayList();
					innerrecord.put("fields", innerfields);
					innerrecord.put("contexts", contexts);
					innerrecord.putAll(t);

					// Innerrecords are siblings in one per-record list; a new one does not nest
					// inside the previous one.
					inner_rec_array.add(innerrecord);
					cur_rec.put("innerrecord", inner_rec_array);

					cur_ctx = new HashMap(); // so that context starts form
												// scratch

					innerrecord_nms.add(args[0]);
				}

			}else if (name.equalsIgnoreCase("cookie")) {
				// cookie_temp counts cookie lines; a second one throws, and with none the tree
				// keeps the empty string set at the start.
				if(cookie_temp==0)
				{
				tree.put("cookie", args[0]);
				cookie_temp++;
				}else
				{
					throw new ScraperException(ScrapperMain.Cookie_param_repeat_ERROR, "you can pass only one cookie name in output");
				}
			}

		}

		// The sets are local to this call; clearing them does not change the returned tree.
		field_nms.clear();
		record_nms.clear();
		record_fields_nms.clear();
		innerrecord_fields_nms.clear();
		context_fields_nms.clear();
		innerrecord_nms.clear();
		context_nms.clear();
		innerrecord_context_nms.clear();

		return tree;
	}

	/**
	 * Each line is checked for a known command name and its minimum token count before any tree
	 * building starts, so a bad line fails before getCommandTree runs. outputTree is replaced only
	 * when building and validation both succeed.
	 */
	public void setOutputTree(String inputDSLLogic,BufferedWriter writer) throws ScraperException {

		HashMap cmd_args = new HashMap();
		cmd_args.put("record", 3);
		cmd_args.put("context", 2);
		cmd_args.put("field", 3);
		cmd_args.put("innerrecord", 3);
		cmd_args.put("cookie", 2);

		String[] lines = inputDSLLogic.split("\n");
		ArrayList commands = new ArrayList();
		for (String l : lines) {

			if (l.trim().length() == 0 || l.trim().startsWith("#")) {
				continue;
			}
			// Split drops trailing empty strings, so field`name`xpath` counts 3 tokens.
			String[] tk = l.split("`");
			for (int i = 0; i < tk.length; i++) {
				tk[i] = tk[i].trim();
			}
			// The name lookup is case-sensitive here even though getCommandTree compares names
			// ignoring case.
			if (!cmd_args.containsKey(tk[0])) {
				if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
			    {
				ScrapperUtil.print("Please recheck dsl, generic scrapper not support " + tk[0],writer);
			    }
				throw new ScraperException(ScrapperMain.Output_params_not_supported_ERROR, "Please recheck dsl, generic scrapper not support " + tk[0]);
			}
			int expected = (Integer) Integer.parseInt((cmd_args.get(tk[0]).toString()));
			// innerrecord`{{reset}} has no xpath, so exactly two tokens are allowed for it:
			// innerrecord`{{reset}} passes with expected 2, while innerrecord`items still fails
			// against 3.
			if (tk.length == 2 && tk[0].equalsIgnoreCase("innerrecord") && tk[1].toString().equalsIgnoreCase("{{reset}}")) {
				expected = 2;
			}

			if (tk.length < expected) {
				if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
			    {
				ScrapperUtil.print("Command arguments are less than expected for: " + tk[0],writer);
			    }
				throw new ScraperException(ScrapperMain.Ouput_args_not_supported_ERROR, "Arguments are less than expected for: " + tk[0]);
			}
			commands.add(tk);
		}

		HashMap tree = new HashMap();
		tree = getCommandTree(commands,writer);
		if(ScrapperMain.DEBUG.equalsIgnoreCase("ALL"))
	    {
		ScrapperUtil.print("FORMED TREE :::  " + tree,writer);
	    }

		validateCommandTree(tree,writer);

		outputTree = tree;
	}
}
