// Stands in for the app's maintenance server (its mobile web service, both URL modes) and for the
// cloud sign-in service (tenant redirect on https://auth.example and the token sign-in page).
// State comes from stubs/seed.xml and is changed by what the app posts.
package com.evremex.stubs;

import com.evremex.maintenance.utilities.Common;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer
{
	public static final String AUTH_HOST = "auth.example";
	public static final String WEBSHARE = "maintenance";
	private static final String ROOT = "WorkOrderWebServiceResponse";
	private static final String API = "/api/maintenancemanager/mobile/";
	private static final String[][] APIS = {
		{"login", "Login"}, {"setup", "WorkOrderSetup"}, {"workorders/syncall", "WorkOrderManagerSyncAll"},
		{"workorders/count", "WorkOrderManagerSyncAllCount"}, {"workorders/post", "WorkOrderPost"},
		{"workorders/update", "WorkOrderUpdate"}, {"workorders/work/post", "WorkOrderPostWork"},
		{"workorders/work/retrieve", "WorkOrderRetrieveWork"}, {"workorders/attachment/add", "WorkOrderUploadAttachment"},
		{"workorders/attachment/get", "WorkOrderAttachmentDL"}, {"workorders/thumbnail/get", "WorkOrderImageThumbnail"},
		{"workorders/call/get", "CallCenterGetCall"}, {"workorders/signature/add", "WorkOrderUploadSignature"},
		{"workorders/signature/get", "WorkOrderSignatureDL"}, {"workorders/template/get", "WorkOrderTemplate"},
		{"workorders/tenants/get", "WorkOrderTenant"}, {"workorders/userdefined/get", "WorkOrderUserDefined"},
		{"workorders/customtabledata/get", "WorkOrderCustomTableDataFetch"},
		{"workorders/customtabledata/update", "WorkOrderCustomTableDataPost"},
		{"workorders/unitaddress/get", "WorkOrderUnitAddress"}, {"workorders/buildingaddress/get", "WorkOrderBuildingAddress"},
		{"fixedasset/list/get", "WorkOrderAssetList"}, {"fixedasset/locations/get", "WorkOrderAssetLocations"},
		{"fixedasset/history/get", "WorkOrderMaintenanceHistory"}, {"fixedasset/metercount/update", "WorkOrderUpdateMeterCount"},
		{"fixedasset/tag/update", "WorkOrderUpdateAsset"}, {"gps", "GPSLocation"}, {"mobilelocations", "WorkOrderMobileLocation"},
		{"inventorycontrol/itemtype/get", "WorkOrderItemTypeUPC"}, {"inventorycontrol/trackingids/get", "ItemTypeGetTrackingIds"},
		{"inventorycontrol/physicalinventory/codes/get", "PhysicalInventoryGetCodes"},
		{"inventorycontrol/physicalinventory/details/get", "PhysicalInventoryGetDetails"},
		{"inventorycontrol/physicalinventory/update", "PhysicalInventoryUpdateWorkList"},
		{"inventorycontrol/receive", "PurchaseOrderReceive"}, {"inventorycontrol/transfer", "InventoryControlTransfer"},
		{"inventorycontrol/checkout", "WorkOrderCheckInOut"}, {"inventorycontrol/upc/add", "ItemTypeAddUPC"},
		{"inventorycontrol/itemtype/add", "ItemTypeAddNew"}, {"exceptions", "Exceptions"}};
	// Seed and state keep dates as ISO_DT in the JVM's zone; seed values "D+n HH:mm" are relative to today.
	private static final String ISO_DT = "yyyy-MM-dd HH:mm:ss";
	private static final Pattern RELATIVE = Pattern.compile("^D([+-]\\d+)(?: (\\d\\d):(\\d\\d))?$");
	private static final String[] DT_FIELDS = {"CallDate", "ScheduleDate", "CompletedDate", "DueDate", "GMTStatus", "SubTaskGMTStatus"};
	private static final String[] D_FIELDS = {"ScheduledStartDate", "ScheduledFinishDate", "ActStartDate", "ActFinishDate", "LoginTime"};
	private static final String[] T_FIELDS = {"ScheduledStartTime", "ScheduledFinishTime", "ActStartTime", "ActFinishTime"};
	private static final String[] SETTINGS = {"PriorityRequired", "TechNotesRequiredOnCompletion", "LaborTimeRequiredOnCompletion",
		"RequirePriorityNotes", "EnableReason", "AllowActualFinishDateTimeOnly", "UseMaterials", "BriefDescRequired", "ProblemDescRequired",
		"AccessNotesRequired", "SetOKToEnter", "DisableImageFromGallery", "ShowTimeUntilDueDate", "WarnIfAssetInWarranty",
		"WorkListDetailNotesRequiredForLostFound", "ItemTypeSave", "InventoryDistributionSave", "InventoryPhysicalInventory",
		"PurchaseOrderReceive"};

	private static HttpsServer sAuth;
	private static volatile StubServer sCurrent;

	private final HttpServer mHttp;
	private final Document mDoc;
	private final Element mDb;
	private final Map<String, String> mTokens = new HashMap<String, String>();
	private final Map<String, String> mTypes = new HashMap<String, String>();
	private long mSeq = 900000;
	private String mSetupStamp;
	private String mSetupMd5;

	private static class Req
	{
		Map<String, String> f = new HashMap<String, String>();
		Element user;
		int code = Common.ResponseErrorCodeEnum.Ok.index();
		String msg = "";
		String rootAttrs = "";
		X out = new X();

		String f(String name) { String v = f.get(name); return v == null ? "" : v; }

		void fail(Common.ResponseErrorCodeEnum c, String m) { code = c.index(); msg = m; }
	}

	/************************************************************************************************************************************
	 * PUBLIC API
	 ************************************************************************************************************************************/

	public static StubServer start() throws Exception
	{
		File f = new File("stubs/seed.xml");
		if(f.exists())
			return start(new FileInputStream(f));
		return start(StubServer.class.getResourceAsStream("/seed.xml"));
	}

	/** Also selects NamespaceAwareSAXParserFactory for SAXParserFactory.newInstance() unless the run chose a factory. */
	public static StubServer start(InputStream seed) throws Exception
	{
		if(System.getProperty("javax.xml.parsers.SAXParserFactory") == null)
			System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
		StubServer s = new StubServer(seed);
		sCurrent = s;
		startAuth();
		return s;
	}

	public String baseUrl() { return "http://127.0.0.1:" + mHttp.getAddress().getPort(); }

	/** The URL that ConfigurationDialogFragment saves as WSURL for Server = baseUrl(), Webshare = WEBSHARE. */
	public String wsUrl() { return baseUrl() + "/" + WEBSHARE + "/pages/WOMobileManagerWebService.aspx"; }

	public void stop()
	{
		mHttp.stop(0);
		if(sCurrent == this)
			sCurrent = null;
	}

	/** True when https://auth.example is served here (needs jdk.net.hosts.file mapping it to 127.0.0.1 and port 443 free). */
	public static boolean authAvailable() { return sAuth != null; }

	/** Reads the state: an XPath over the state document (root element Seed), e.g. "count(//WorkOrder)". */
	public synchronized String query(String xpath) throws Exception
	{
		return XPathFactory.newInstance().newXPath().evaluate(xpath, mDoc);
	}

	/** What the sign-in page does for a browser: the redirect URL with id_token/access_token, or null for bad credentials. */
	public synchronized String signInRedirect(String tenant, String user, String password)
	{
		Element u = userByName(user);
		if(u == null || !u.getAttribute("Password").equals(password) || find("CloudTenant", "Id", tenant) == null)
			return null;
		String token = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(token, u.getAttribute("Name"));
		return "yardimaintmgr://yardicloud#id_token=" + UUID.randomUUID() + "&access_token=" + token + "&token_type=Bearer&expires_in=3600";
	}

	/************************************************************************************************************************************
	 * HTTP
	 ************************************************************************************************************************************/

	private StubServer(InputStream seed) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		mDoc = dbf.newDocumentBuilder().parse(seed);
		seed.close();
		mDb = mDoc.getDocumentElement();
		clean(mDb);
		for(Element e : all("WorkOrder"))
		{
			e.removeAttribute("md5sum");
			mSeq = Math.max(mSeq, lng(text(e, "WOId")));
		}
		for(Common.RequestTypeEnum t : Common.RequestTypeEnum.values())
			mTypes.put(t.toString(), t.name());
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mHttp.createContext("/", this::handle);
		mHttp.start();
	}

	private void handle(HttpExchange ex)
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if(path.startsWith("/yAuth2/identity/connect/authorize"))
			{
				signInPage(ex, query, form(body));
				return;
			}
			if(!ex.getRequestMethod().equals("POST"))
			{
				send(ex, 404, "text/plain", "Not found");
				return;
			}
			Req q = new Req();
			q.f = form(body);
			String type;
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			int api = path.indexOf(API);
			synchronized(this)
			{
				if(api >= 0)
				{
					type = null;
					for(String[] a : APIS)
						if(a[0].equals(path.substring(api + API.length())))
							type = a[1];
					q.user = auth != null && auth.startsWith("Bearer ") ? userByName(mTokens.get(auth.substring(7))) : null;
				}
				else
				{
					type = mTypes.get(q.f("requestType"));
					Element u = userByName(q.f("UserName"));
					if(u != null && (u.getAttribute("Password").equals(q.f("Password")) || u.getAttribute("Name").equals(mTokens.get(q.f("Password")))))
						q.user = u;
				}
				if(type == null)
				{
					send(ex, 404, "text/plain", "Unknown request");
					return;
				}
				if(q.user == null)
				{
					send(ex, 403, "text/plain", "Invalid Login");
					return;
				}
				dispatch(type, q);
			}
			X r = new X();
			r.b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><").append(ROOT).append(q.rootAttrs).append('>');
			r.t("ErrorCode", q.code).t("ErrorMessage", q.msg).t("WebServiceVersion", mDb.getAttribute("WebServiceVersion"));
			r.b.append(q.out.b).append("</").append(ROOT).append('>');
			send(ex, 200, "text/xml; charset=utf-8", r.b.toString());
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			try
			{
				send(ex, 500, "text/plain", String.valueOf(t));
			}
			catch(Exception ignored)
			{
			}
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws Exception
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		try(OutputStream o = ex.getResponseBody())
		{
			o.write(b);
		}
	}

	private static Map<String, String> form(String s) throws Exception
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		if(s != null && !s.isEmpty())
			for(String p : s.split("&"))
			{
				int i = p.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	private void dispatch(String type, Req q) throws Exception
	{
		switch(type)
		{
			case "Login": login(q); break;
			case "WorkOrderSetup": setup(q); break;
			case "WorkOrderManagerSyncAll": syncAll(q, false); break;
			case "WorkOrderManagerSyncAllCount": syncAll(q, true); break;
			case "WorkOrderPost": post(q); break;
			case "WorkOrderUpdate": update(q); break;
			case "WorkOrderPostWork": postWork(q); break;
			case "WorkOrderRetrieveWork": retrieveWork(q); break;
			case "WorkOrderUploadAttachment": uploadAttachment(q); break;
			case "WorkOrderAttachmentDL": attachment(q, false); break;
			case "WorkOrderImageThumbnail": attachment(q, true); break;
			case "CallCenterGetCall": call(q); break;
			case "WorkOrderUploadSignature": uploadSignature(q); break;
			case "WorkOrderSignatureDL": signature(q); break;
			case "WorkOrderTemplate": template(q); break;
			case "WorkOrderTenant": tenants(q); break;
			case "WorkOrderUserDefined": userDefined(q); break;
			case "WorkOrderCustomTableDataFetch": customTable(q); break;
			case "WorkOrderCustomTableDataPost": customTablePost(q); break;
			case "WorkOrderUnitAddress": addresses(q, "Unit"); break;
			case "WorkOrderBuildingAddress": addresses(q, "Building"); break;
			case "WorkOrderAssetList": assets(q); break;
			case "WorkOrderAssetLocations": assetLocations(q); break;
			case "WorkOrderMaintenanceHistory": history(q); break;
			case "WorkOrderUpdateMeterCount": meterCount(q); break;
			case "WorkOrderUpdateAsset": assetTag(q); break;
			case "GPSLocation": gps(q); break;
			case "WorkOrderMobileLocation": mobileLocations(q); break;
			case "WorkOrderItemTypeUPC": itemTypeByUpc(q); break;
			case "ItemTypeGetTrackingIds": trackingIds(q); break;
			case "PhysicalInventoryGetCodes": physInvCodes(q); break;
			case "PhysicalInventoryGetDetails": physInvDetails(q); break;
			case "PhysicalInventoryUpdateWorkList": inventoryPost(q, "PhysicalInventory"); break;
			case "PurchaseOrderReceive": inventoryPost(q, "PurchaseOrderReceive"); break;
			case "InventoryControlTransfer": inventoryPost(q, "InventoryControlTransfer"); break;
			case "WorkOrderCheckInOut": inventoryPost(q, "WorkOrderCheckInOut"); break;
			case "ItemTypeAddUPC": addUpc(q); break;
			case "ItemTypeAddNew": addItemType(q); break;
			case "Exceptions": exceptions(q); break;
			default: q.fail(Common.ResponseErrorCodeEnum.ApplicationError, "Unsupported request " + type);
		}
	}

	/************************************************************************************************************************************
	 * LOGIN, SETUP, CLOUD SIGN-IN
	 ************************************************************************************************************************************/

	private void login(Req q)
	{
		q.out.t("AutoSyncInterval", mDb.getAttribute("AutoSyncInterval")).t("Base64Updates", mDb.getAttribute("Base64Updates"))
			.t("UserName", q.user.getAttribute("Name")).t("DBName", mDb.getAttribute("DBName"));
	}

	private void setup(Req q) throws Exception
	{
		X x = q.out;
		for(Element e : all("Employee"))
		{
			x.o("Employee", "IsManager", e.getAttribute("IsManager")).t("Code", e.getAttribute("Code")).t("ID", e.getAttribute("ID"))
				.t("IsInspector", e.getAttribute("IsInspector"));
			for(String p : words(e.getAttribute("Properties")))
				x.t("EmplProperty", p);
			x.c("Employee");
		}
		for(Element e : all("Category"))
		{
			x.o("Category", "Name", e.getAttribute("Name"), "ImageRequired", e.getAttribute("ImageRequired"), "SignatureRequired",
				e.getAttribute("SignatureRequired"));
			for(Element s : kids(e, "SubCategory"))
				x.o("SubCategory", "Name", s.getAttribute("Name")).c("SubCategory");
			x.c("Category");
		}
		for(Element e : all("Priority"))
			x.o("Priority", "Color", e.getAttribute("Color")).x(e.getTextContent()).c("Priority");
		for(Element e : all("Status"))
			x.t("Status", e.getTextContent());
		for(Element e : all("Reasons"))
		{
			x.o("Reasons", "StatusName", e.getAttribute("StatusName"), "IsRequired", e.getAttribute("IsRequired"));
			for(Element s : kids(e, "Reason"))
				x.o("Reason", "Name", s.getAttribute("Name")).c("Reason");
			x.c("Reasons");
		}
		Element settings = first(mDb, "Settings");
		x.t("UseAdvancedStatusRestrictionSetup", settings.getAttribute("UseAdvancedStatusRestrictionSetup")).o("StatusRestrictions");
		for(Element e : all("StatusRestriction"))
		{
			x.o("StatusRestriction", "FromStatus", e.getAttribute("FromStatus"));
			for(Element s : kids(e, "ToStatus"))
				x.t("ToStatus", s.getTextContent());
			x.c("StatusRestriction");
		}
		x.c("StatusRestrictions");
		for(Element p : all("Property"))
		{
			x.o("Property", "sCode", p.getAttribute("Code"), "Name", p.getAttribute("Name"));
			for(Element b : kids(p, "Building"))
				x.t("Building", b.getAttribute("Code"));
			for(Element u : kids(p, "Unit"))
				x.t("Unit", u.getAttribute("Code"));
			x.c("Property").o("PropertyCode", "sCode", p.getAttribute("Code"));
			for(Element n : kids(p, "Note"))
				x.t("Note", n.getTextContent());
			x.c("PropertyCode");
		}
		for(Element e : all("Location"))
			x.o("Location", "type", e.getAttribute("Type")).x(e.getAttribute("Code")).c("Location");
		for(Element e : all("ItemType"))
			x.o("ItemType", "Description", e.getAttribute("Description"), "type", e.getAttribute("Type"), "isBreakdown",
				e.getAttribute("Breakdown")).x(e.getAttribute("Code")).c("ItemType");
		for(Element e : all("FixedAsset"))
			x.o("Asset", "Property", e.getAttribute("Property"), "Unit", e.getAttribute("Unit"), "Name", e.getAttribute("Name"),
				"WarrantyExpirationDate", out(e.getAttribute("Warranty"), Common.DateFormat)).x(e.getAttribute("Code")).c("Asset");
		for(Element e : all("Vendor"))
		{
			x.o("Vendor").t("VendorCode", e.getAttribute("Code")).t("VendorName", e.getAttribute("Name"));
			for(String p : words(e.getAttribute("Properties")))
				x.t("VendorProperty", p);
			x.c("Vendor");
		}
		for(Element e : all("Template"))
			x.o("Template", "Code", e.getAttribute("Code")).c("Template");
		x.o("UserDefinedFields");
		for(int i = 0; i < 7; i++)
		{
			Element u = find("UserDefined", "Index", String.valueOf(i));
			String n = "UserDefined" + i;
			x.o(n, "IsVisible", u == null ? "no" : u.getAttribute("IsVisible"), "IsRequired", u == null ? "no" : u.getAttribute("IsRequired"))
				.t("Label", u == null ? "User Defined " + i : u.getAttribute("Label"));
			List<String> values = new ArrayList<String>();
			if(u != null)
				for(Element v : kids(u, "Value"))
					values.add(v.getTextContent());
			x.o("List", "RequiresWS", u == null ? "no" : u.getAttribute("RequiresWS")).x(String.join("^", values)).c("List").c(n);
		}
		x.c("UserDefinedFields");
		for(int i = 1; i <= 3; i++)
		{
			Element s = find("Signer", "Index", String.valueOf(i));
			x.o("Signer" + i, "Caption", s == null ? "" : s.getAttribute("Caption"), "Required", s == null ? "no" : s.getAttribute("Required"))
				.c("Signer" + i);
		}
		x.t("Show1to1CustomTables", settings.getAttribute("Show1to1CustomTables")).o("CustomTables");
		for(Element e : all("CustomTable"))
			x.o("CustomTable", "TableName", e.getAttribute("Name"), "TableCaption", e.getAttribute("Caption"), "ReadWriteAccess",
				e.getAttribute("ReadWrite")).c("CustomTable");
		x.c("CustomTables").t("CategorySubcategoryRequired", lng(settings.getAttribute("CategorySubcategoryRequired")));
		for(String s : SETTINGS)
			x.t(s, settings.getAttribute(s));
		String md5 = md5(x.b.toString());
		if(!md5.equals(mSetupMd5))
			mSetupStamp = iso(new Date());
		mSetupMd5 = md5;
		if(md5.equals(q.f("md5sum")))
		{
			q.fail(Common.ResponseErrorCodeEnum.NoOperation, "");
			x.b.setLength(0);
		}
		q.rootAttrs = " timestamp=\"" + mSetupStamp + "\" md5sum=\"" + md5 + "\" type=\"full\"";
	}

	private static synchronized void startAuth()
	{
		if(sAuth != null)
			return;
		HttpsServer server = null;
		try
		{
			// Bound first: where the port is taken (another sandbox or process holds it), no key is made in vain.
			server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			File ks = File.createTempFile("stub-auth", ".p12");
			ks.delete();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "auth", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=" + AUTH_HOST, "-ext", "SAN=dns:" + AUTH_HOST, "-validity", "3650", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if(p.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try(InputStream in = new FileInputStream(ks))
			{
				keys.load(in, "changeit".toCharArray());
			}
			ks.delete();
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			trust.setCertificateEntry("auth", keys.getCertificate("auth"));
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			server.setHttpsConfigurator(new HttpsConfigurator(ctx));
			server.createContext("/authapi/mobilepublic/cloudredirect", ex -> {
				try
				{
					StubServer s = sCurrent;
					String tenant = form(ex.getRequestURI().getRawQuery()).get("TenantId");
					if(s == null || tenant == null || s.find("CloudTenant", "Id", tenant) == null)
						send(ex, 404, "application/json", "{\"Message\":\"Unknown tenant\"}");
					else
						send(ex, 200, "application/json", "{\"CloudURL\":\"" + s.baseUrl() + "\"}");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			});
			server.start();
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			sAuth = server;
		}
		catch(Exception e)
		{
			if(server != null)
				server.stop(0);
			System.err.println("StubServer: https://" + AUTH_HOST + " not served: " + e);
		}
	}

	private void signInPage(HttpExchange ex, Map<String, String> query, Map<String, String> post) throws Exception
	{
		Map<String, String> p = post.isEmpty() ? query : post;
		String client = p.getOrDefault("client_id", "");
		String tenant = client.endsWith("_yardimaintmgr") ? client.substring(0, client.length() - 14) : client;
		String error = "";
		if(!post.isEmpty())
		{
			String redirect = signInRedirect(tenant, p.getOrDefault("username", ""), p.getOrDefault("password", ""));
			if(redirect != null)
			{
				String target = p.getOrDefault("redirect_uri", "yardimaintmgr://yardicloud") + redirect.substring(redirect.indexOf('#'))
					+ "&state=" + URLEncoder.encode(p.getOrDefault("state", ""), "UTF-8");
				ex.getResponseHeaders().set("Location", target);
				ex.sendResponseHeaders(302, -1);
				ex.close();
				return;
			}
			error = "<p>Invalid user name or password</p>";
		}
		StringBuilder h = new StringBuilder("<html><body><h3>Sign in</h3>").append(error).append("<form method=\"post\">");
		for(String k : new String[] {"client_id", "redirect_uri", "state", "nonce"})
			h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(X.esc(p.getOrDefault(k, ""))).append("\"/>");
		h.append("<input name=\"username\"/><input name=\"password\" type=\"password\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>");
		send(ex, 200, "text/html; charset=utf-8", h.toString());
	}

	/************************************************************************************************************************************
	 * WORK ORDERS
	 ************************************************************************************************************************************/

	private void syncAll(Req q, boolean countOnly) throws Exception
	{
		Element list = parseXml(q.f("XmlString"));
		Map<Long, String> client = new HashMap<Long, String>();
		for(Element e : kids(list, "WorkOrder"))
			client.put(lng(e.getAttribute("Code")), e.hasAttribute("md5sum") ? e.getAttribute("md5sum") : null);
		long oldest = System.currentTimeMillis() - 86400000L * Math.max(1, (int) lng(q.f("daysOld")));
		List<Long> updates = new ArrayList<Long>();
		List<Long> removes = new ArrayList<Long>();
		for(Element wo : all("WorkOrder"))
		{
			long code = lng(text(wo, "WOId"));
			Date done = parse(text(wo, "CompletedDate"), ISO_DT);
			boolean current = done == null || done.getTime() >= oldest || client.containsKey(code) && client.get(code) == null;
			if(current && (!client.containsKey(code) || !md5(wo).equals(client.get(code))))
				updates.add(code);
			else if(!current && client.get(code) != null)
				removes.add(code);
		}
		for(Map.Entry<Long, String> e : client.entrySet())
			if(e.getValue() != null && workOrder(e.getKey()) == null)
				removes.add(e.getKey());
		if(countOnly)
		{
			q.out.t("Update", updates.size()).t("Remove", removes.size());
			return;
		}
		for(Long c : updates)
			q.out.o("Operation").t("OperationType", Common.OperationTypeEnum.Update.name()).t("WorkOrderID", c).c("Operation");
		for(Long c : removes)
			q.out.o("Operation").t("OperationType", Common.OperationTypeEnum.Remove.name()).t("WorkOrderID", c).c("Operation");
	}

	private void update(Req q) throws Exception
	{
		Element wo = workOrder(lng(q.f("WOId")));
		if(wo == null)
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Work order " + q.f("WOId") + " not found");
		else
			q.out.b.append(woXml(wo, true));
	}

	private void post(Req q) throws Exception
	{
		Element in = parseXml(q.f("XmlString"));
		long oldCode = lng(text(in, "WOId"));
		Element stored = oldCode > 0 ? workOrder(oldCode) : null;
		if(oldCode > 0 && stored == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation, "Work order " + oldCode + " not found");
			return;
		}
		Element wo = (Element) mDoc.importNode(in, true);
		applyEdits(wo);
		Element info = first(wo, "WorkOrderInformation");
		List<String> seen = new ArrayList<String>();
		for(Element e : kids(info, null))
			if(seen.contains(e.getTagName()))
				info.removeChild(e);
			else
				seen.add(e.getTagName());
		String problem = null;
		Element prop = find("Property", "Code", text(info, "PropertyCode")), asset = find("FixedAsset", "Code", text(info, "Asset"));
		if(prop == null)
			problem = "PropertyCode";
		else if(!text(info, "Unit").isEmpty() && findIn(prop, "Unit", "Code", text(info, "Unit")) == null)
			problem = "Unit";
		else if(!text(info, "Asset").isEmpty() && (asset == null || !asset.getAttribute("Property").equalsIgnoreCase(prop.getAttribute("Code"))))
			problem = "Asset";
		else if(!text(info, "Status").isEmpty() && !text(info, "Status").equals("Call") && !values("Status").contains(text(info, "Status")))
			problem = "Status";
		if(problem != null)
		{
			// The rejection is kept on the stored work order (or answered on the new one) as the app's handler reads it.
			String msg = problem + " " + text(info, problem) + " is not valid";
			q.fail(Common.ResponseErrorCodeEnum.InvalidWorkOrderInformation, msg);
			Element bad = stored != null ? stored : wo;
			if(stored == null)
				convertIn(wo);
			setText(bad, "SyncStatus", "Complete");
			setText(bad, "SyncResult", "Failure");
			Element m = first(first(bad, "WorkOrderInformation"), "SyncResultMessage");
			if(m == null)
				m = add(first(bad, "WorkOrderInformation"), "SyncResultMessage");
			while(m.getFirstChild() != null)
				m.removeChild(m.getFirstChild());
			add(m, problem + "Err", "IsEdited", "No").setTextContent(msg);
			q.out.o("Operation").t("OperationType", Common.OperationTypeEnum.Update.name()).t("WorkOrderID", oldCode).t("NewWorkOrderID", oldCode)
				.c("Operation");
			q.out.b.append(woXml(bad, false));
			return;
		}
		long code = oldCode > 0 ? oldCode : ++mSeq;
		setText(wo, "WOId", String.valueOf(code));
		setText(wo, "SyncStatus", "Complete");
		setText(wo, "SyncResult", "Ok");
		wo.removeAttribute("md5sum");
		for(String n : new String[] {"Item", "TimeLog"})
			for(Element e : list(wo, n))
			{
				if("Yes".equalsIgnoreCase(e.getAttribute("IsDeleted")))
				{
					e.getParentNode().removeChild(e);
					continue;
				}
				String idName = n.equals("Item") ? "ID" : null;
				long id = idName != null ? lng(e.getAttribute(idName)) : lng(text(e, "WODetailId"));
				if(id <= 0)
					id = ++mSeq;
				if(idName != null)
					e.setAttribute(idName, String.valueOf(id));
				else
					setText(e, "WODetailId", String.valueOf(id));
				e.setAttribute("IsUpdated", "No");
				e.setAttribute("IsDeleted", "No");
				if(n.equals("Item"))
					setText(e, "Quantity", String.valueOf(num(text(e, "Quantity"))));
			}
		for(Element e : list(wo, "SubTask"))
			e.removeAttribute("IsUpdated");
		for(Element e : list(wo, "SyncResultMessage"))
			while(e.getFirstChild() != null)
				e.removeChild(e.getFirstChild());
		convertIn(wo);
		for(String n : new String[] {"WorkOrderAttachments", "CallCenterLog", "WorkOrderSignature"})
		{
			Element keep = stored == null ? null : first(stored, n);
			Element mine = first(wo, n);
			if(keep != null && mine != null)
				wo.replaceChild(keep.cloneNode(true), mine);
			else if(stored == null && mine != null && !n.equals("CallCenterLog"))
				wo.replaceChild(mDoc.createElement(n), mine);
		}
		if(stored != null)
			keepMissing(wo, stored);
		if(stored != null)
			mDb.replaceChild(wo, stored);
		else
			mDb.appendChild(wo);
		q.out.o("Operation").t("OperationType", Common.OperationTypeEnum.Update.name()).t("WorkOrderID", oldCode).t("NewWorkOrderID", code)
			.c("Operation");
		q.out.b.append(woXml(wo, false));
		// Complete answers this post only; a later download carries Unknown, as downloaded work orders do.
		setText(wo, "SyncStatus", "Unknown");
	}

	/** Fields the app does not post (HeaderWOId, Country, ...) keep their stored values. */
	private void keepMissing(Element posted, Element stored)
	{
		for(Element k : kids(stored, null))
		{
			Element mine = first(posted, k.getTagName());
			if(mine == null)
				posted.appendChild(k.cloneNode(true));
			else if(k.getTagName().equals("WorkOrderInformation") || k.getTagName().equals("Address"))
				keepMissing(mine, k);
		}
	}

	private void applyEdits(Element e)
	{
		Element nv = first(e, "NewValue");
		if(nv != null && first(e, "OrigValue") != null)
		{
			String v = nv.getTextContent();
			while(e.getFirstChild() != null)
				e.removeChild(e.getFirstChild());
			e.setTextContent(v);
			return;
		}
		for(Element k : kids(e, null))
			applyEdits(k);
	}

	private void postWork(Req q) throws Exception
	{
		Element w = find("Work", "Id", q.f("id"));
		Element emp = find("Employee", "ID", q.f("employeeId"));
		Date d = parse(q.f("date"), Common.DateTimeFormat);
		if(d == null)
			d = parse(q.f("date"), Common.DateFormat);
		if(w == null || emp == null || d == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Work not found");
			return;
		}
		w.setAttribute("Employee", emp.getAttribute("Code"));
		w.setAttribute("Scheduled", iso(d));
		work(q.out, w);
	}

	private void retrieveWork(Req q)
	{
		Date from = parse(q.f("dateFrom"), Common.DateFormat);
		Date to = parse(q.f("dateTo"), Common.DateFormat);
		for(Element w : all("Work"))
		{
			Date d = parse(w.getAttribute("Scheduled"), ISO_DT);
			String type = w.getAttribute("Type");
			if(type.equals(Common.WorkTypeEnum.PpmTask.name()) && !q.f("ppmtask").equals("1")
				|| type.equals(Common.WorkTypeEnum.Inspection.name()) && !q.f("inspection").equals("1"))
				continue;
			if(d != null && (from == null || !d.before(from)) && (to == null || d.getTime() < to.getTime() + 86400000L))
				work(q.out, w);
		}
	}

	private void work(X x, Element w)
	{
		Element emp = find("Employee", "Code", w.getAttribute("Employee"));
		x.o("Work").t("Id", w.getAttribute("Id")).t("Code", w.getAttribute("Code")).t("EmployeeId", emp == null ? "0" : emp.getAttribute("ID"))
			.t("EmployeeCode", w.getAttribute("Employee")).t("WorkType", Common.WorkTypeEnum.valueOf(w.getAttribute("Type")).index())
			.t("ScheduledDateTime", out(w.getAttribute("Scheduled"), Common.DateTimeFormat)).o("WorkInfos");
		for(Element i : kids(w, "Info"))
			x.o("WorkInfo").t("Label", i.getAttribute("Label")).t("Value", i.getAttribute("Value")).c("WorkInfo");
		x.c("WorkInfos").c("Work");
	}

	private void uploadAttachment(Req q)
	{
		Element wo = workOrder(lng(q.f("WOID")));
		if(wo == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Work order " + q.f("WOID") + " not found");
			return;
		}
		String name = q.f("FileName") + "." + q.f("FileExtension");
		Element list = first(wo, "WorkOrderAttachments");
		if(list == null)
			list = (Element) wo.appendChild(mDoc.createElement("WorkOrderAttachments"));
		if(fileOf("WorkOrder", q.f("WOID"), name) == null)
			add(list, "Attachment").setTextContent(name);
		Element f = fileOf("WorkOrder", q.f("WOID"), name);
		if(f == null)
			f = add(mDb, "File", "Record", "WorkOrder", "Code", q.f("WOID"), "Name", name);
		f.setTextContent(q.f("Attachment").replaceAll("\\s", ""));
	}

	private void attachment(Req q, boolean thumbnail) throws Exception
	{
		boolean asset = !thumbnail && q.f("RecordType").equals(String.valueOf(Common.AttachmentRecordType.Asset.index()));
		Element f = fileOf(asset ? "Asset" : "WorkOrder", q.f("Code"), q.f("Attachment"));
		if(f == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Attachment " + q.f("Attachment") + " not found");
			return;
		}
		q.out.t(thumbnail ? "Thumbnail" : "Attachment", thumbnail ? thumbnail(f.getTextContent()) : f.getTextContent());
	}

	private static String thumbnail(String base64)
	{
		try
		{
			java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
			if(src == null)
				return base64;
			double k = Math.min(1.0, 128.0 / Math.max(src.getWidth(), src.getHeight()));
			java.awt.image.BufferedImage dst = new java.awt.image.BufferedImage(Math.max(1, (int) (src.getWidth() * k)),
				Math.max(1, (int) (src.getHeight() * k)), java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = dst.createGraphics();
			g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
			g.dispose();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(dst, "jpg", o);
			return Base64.getEncoder().encodeToString(o.toByteArray());
		}
		catch(Exception e)
		{
			return base64;
		}
	}

	private void call(Req q)
	{
		Element c = find("CallRecording", "Id", q.f("callLogId"));
		if(c == null)
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Call " + q.f("callLogId") + " not found");
		else
			q.out.t("Call", c.getTextContent());
	}

	private void uploadSignature(Req q)
	{
		Element wo = workOrder(lng(q.f("WOID")));
		if(wo == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Work order " + q.f("WOID") + " not found");
			return;
		}
		long id = ++mSeq;
		Element old = first(wo, "WorkOrderSignature");
		Element ws = mDoc.createElement("WorkOrderSignature");
		if(old != null)
			wo.replaceChild(ws, old);
		else
			wo.appendChild(ws);
		Element s = add(ws, "Signature", "ID", String.valueOf(id));
		add(s, "SignerName").setTextContent(q.f("SignerName"));
		Date d = parse(q.f("DateSigned"), utc("MM/dd/yyyy hh:mm:ss aa"));
		add(s, "DateSigned").setTextContent(d == null ? q.f("DateSigned") : iso(d));
		add(mDb, "File", "Record", "Signature", "Code", q.f("WOID"), "Name", String.valueOf(id))
			.setTextContent(q.f("Signature").replaceAll("\\s", ""));
		q.out.t("SignatureId", id);
	}

	private void signature(Req q)
	{
		Element f = fileOf("Signature", q.f("WOCode"), q.f("Signature"));
		if(f == null)
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Signature not found");
		else
			q.out.t("Signature", f.getTextContent());
	}

	private void template(Req q)
	{
		Element t = find("Template", "Code", q.f("templatecode"));
		if(t == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Template " + q.f("templatecode") + " not found");
			return;
		}
		X x = q.out.o("WorkOrder");
		for(String n : new String[] {"PropertyCode", "Asset", "Category", "SubCategory", "Priority", "BriefDesc", "ProblemDesc"})
			x.t(n, t.getAttribute(n));
		for(Element i : kids(t, "Item"))
		{
			Element it = find("ItemType", "Code", i.getAttribute("ItemTypeCode"));
			x.o("Item").t("ItemTypeCode", i.getAttribute("ItemTypeCode")).t("InvLocationCode", i.getAttribute("InvLocationCode"))
				.t("ItemTypeDesc", it == null ? "" : it.getAttribute("Description")).t("Quantity", i.getAttribute("Quantity")).c("Item");
		}
		for(Element l : kids(t, "TimeLog"))
		{
			Element emp = find("Employee", "Code", l.getAttribute("Employee"));
			x.o("TimeLog").t("EmployeeId", emp == null ? "0" : emp.getAttribute("ID")).t("EmployeeCode", l.getAttribute("Employee")).c("TimeLog");
		}
		x.c("WorkOrder");
	}

	private void tenants(Req q)
	{
		for(Element t : all("Tenant"))
			if(t.getAttribute("Property").equalsIgnoreCase(q.f("propertyCode"))
				&& (q.f("unitCode").isEmpty() || t.getAttribute("Unit").equalsIgnoreCase(q.f("unitCode"))))
				q.out.o("Tenant").t("TenantCode", t.getAttribute("Code")).t("TenantName", t.getAttribute("Name")).c("Tenant");
	}

	private void userDefined(Req q)
	{
		Element u = find("UserDefined", "Index", q.f("index"));
		if(u == null)
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "No list for user defined field " + q.f("index"));
		else
			for(Element v : kids(u, "Value"))
				q.out.t("Value", v.getTextContent());
	}

	private void customTable(Req q)
	{
		Element t = find("CustomTable", "Name", q.f("TableName"));
		if(t == null || workOrder(lng(q.f("WOID"))) == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Custom table " + q.f("TableName") + " not found");
			return;
		}
		for(Element c : kids(t, "Column"))
		{
			Element v = customValue(q.f("WOID"), t.getAttribute("Name"), c.getAttribute("ColumnName"), false);
			q.out.b.append("<Column");
			for(String a : new String[] {"ColumnName", "ColumnCaption", "Type", "Size", "Required", "ListOptions", "DisplayOrder", "DisplayType", "ReadOnly", "NumberScale"})
				q.out.b.append(' ').append(a).append("=\"").append(X.esc(c.getAttribute(a))).append('"');
			q.out.b.append('>');
			q.out.x(v == null ? "" : v.getTextContent()).c("Column");
		}
	}

	private void customTablePost(Req q) throws Exception
	{
		Element t = find("CustomTable", "Name", q.f("TableName"));
		if(t == null || workOrder(lng(q.f("WOID"))) == null || !"yes".equalsIgnoreCase(t.getAttribute("ReadWrite")))
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Custom table " + q.f("TableName") + " cannot be updated");
			return;
		}
		for(Element c : kids(parseXml(q.f("XmlString")), "Column"))
			customValue(q.f("WOID"), t.getAttribute("Name"), c.getAttribute("ColumnName"), true).setTextContent(c.getTextContent());
	}

	private Element customValue(String wo, String table, String column, boolean create)
	{
		for(Element v : all("CustomValue"))
			if(v.getAttribute("WO").equals(wo) && v.getAttribute("Table").equals(table) && v.getAttribute("Column").equals(column))
				return v;
		return create ? add(mDb, "CustomValue", "WO", wo, "Table", table, "Column", column) : null;
	}

	private void addresses(Req q, String kind)
	{
		Element p = find("Property", "Code", q.f("property"));
		if(p != null)
			for(Element e : kids(p, kind))
				q.out.o(kind, "code", e.getAttribute("Code"), "address", e.getAttribute("Address")).c(kind);
	}

	/************************************************************************************************************************************
	 * ASSETS AND LOCATIONS
	 ************************************************************************************************************************************/

	private void assets(Req q)
	{
		List<Element> found = new ArrayList<Element>();
		for(Element a : all("FixedAsset"))
			if(!q.f("assetTag").isEmpty() ? a.getAttribute("Tag").equals(q.f("assetTag"))
				: !q.f("assetCode").isEmpty() ? a.getAttribute("Code").equalsIgnoreCase(q.f("assetCode"))
				: a.getAttribute("Property").equalsIgnoreCase(q.f("property")))
				found.add(a);
		String property = found.isEmpty() ? q.f("property") : found.get(0).getAttribute("Property");
		X x = q.out.o("Assets", "property", property);
		String unit = null;
		for(Element a : found)
		{
			if(!a.getAttribute("Unit").equals(unit))
			{
				if(unit != null)
					x.c("Unit");
				unit = a.getAttribute("Unit");
				x.o("Unit", "sCode", unit);
			}
			x.o("Asset", "Id", a.getAttribute("Id"), "sCode", a.getAttribute("Code"), "Name", a.getAttribute("Name"))
				.opt("PpmItemId", a.getAttribute("PpmItemId")).opt("LastMeterCount", a.getAttribute("MeterCount"))
				.opt("LastMeterDate", out(a.getAttribute("MeterDate"), Common.DateTimeWithSecondsFormat)).opt("Latitude", a.getAttribute("Lat"))
				.opt("Longitude", a.getAttribute("Lng")).opt("Altitude", a.getAttribute("Alt")).t("Tag", a.getAttribute("Tag"))
				.t("ItemType", a.getAttribute("ItemType")).t("InventoryLocation", a.getAttribute("InventoryLocation"))
				.t("TrackingId", a.getAttribute("TrackingId"));
			List<Element> info = kids(a, "Info");
			for(int i = 0; i < info.size() && i < 16; i++)
				x.t("AssetInfoLabel" + (i + 1), info.get(i).getAttribute("Label")).t("AssetInfo" + (i + 1), info.get(i).getTextContent());
			for(Element v : kids(a, "Value"))
				x.o("Value", "Name", v.getAttribute("Name"), "Type", v.getAttribute("Type")).x(v.getTextContent()).c("Value");
			for(Element f : all("File"))
				if(f.getAttribute("Record").equals("Asset") && f.getAttribute("Code").equals(a.getAttribute("Id")))
					x.t("Attachment", f.getAttribute("Name"));
			x.c("Asset");
		}
		if(unit != null)
			x.c("Unit");
		x.c("Assets");
	}

	private void assetLocations(Req q)
	{
		for(Element p : all("Property"))
		{
			q.out.o("Property", "sCode", p.getAttribute("Code"));
			for(Element u : kids(p, "Unit"))
			{
				q.out.o("Unit", "sCode", u.getAttribute("Code"));
				for(Element a : all("FixedAsset"))
					if(a.getAttribute("Property").equals(p.getAttribute("Code")) && a.getAttribute("Unit").equals(u.getAttribute("Code"))
						&& !a.getAttribute("Lat").isEmpty())
						q.out.o("Asset", "Id", a.getAttribute("Id"), "sCode", a.getAttribute("Code"), "Name", a.getAttribute("Name"), "Lat",
							a.getAttribute("Lat"), "Lng", a.getAttribute("Lng"), "Alt", a.getAttribute("Alt").isEmpty() ? "0" : a.getAttribute("Alt"))
							.c("Asset");
				q.out.c("Unit");
			}
			q.out.c("Property");
		}
	}

	private void history(Req q)
	{
		List<String> ids = words(q.f("assetIds").replace(',', ' '));
		for(Element a : all("FixedAsset"))
			if(ids.isEmpty() ? a.getAttribute("Property").equalsIgnoreCase(q.f("property")) && a.getAttribute("Unit").equalsIgnoreCase(q.f("unit"))
				: ids.contains(a.getAttribute("Id")))
				for(Element h : kids(a, "History"))
				{
					X x = q.out.o("MaintenanceHistory").t("AssetId", a.getAttribute("Id")).opt("UnitId", h.getAttribute("UnitId"))
						.opt("RecordId", h.getAttribute("RecordId")).t("Code", h.getAttribute("Code")).opt("Type", h.getAttribute("Type"))
						.t("TypeName", h.getAttribute("TypeName")).t("Description", h.getAttribute("Description"))
						.t("CreatedDate", out(h.getAttribute("Created"), Common.DateTimeWithSecondsFormat));
					for(Element v : kids(h, "Value"))
						x.o("Value", "Name", v.getAttribute("Name"), "Type", v.getAttribute("Type")).x(v.getTextContent()).c("Value");
					x.o("InspectionFailedSteps");
					for(Element s : kids(h, "FailedStep"))
						x.o("FailedStep").t("Step", s.getAttribute("Step")).t("Rating", s.getAttribute("Rating"))
							.t("Observation", s.getAttribute("Observation")).c("FailedStep");
					x.c("InspectionFailedSteps").c("MaintenanceHistory");
				}
	}

	private void meterCount(Req q)
	{
		Element a = find("FixedAsset", "PpmItemId", q.f("ppmItemId"));
		Date d = parse(q.f("meterCountDate"), Common.DateTimeWithSecondsFormat);
		if(a == null || d == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "No PPM item " + q.f("ppmItemId"));
			return;
		}
		if(lng(q.f("meterCount")) < lng(a.getAttribute("MeterCount")))
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Meter count is lower than the last reading");
			return;
		}
		a.setAttribute("MeterCount", q.f("meterCount"));
		a.setAttribute("MeterDate", iso(d));
	}

	private void assetTag(Req q)
	{
		Element a = find("FixedAsset", "Id", q.f("assetId"));
		Element other = find("FixedAsset", "Tag", q.f("assetTag"));
		if(a == null || other != null && other != a)
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, a == null ? "Asset not found" : "Tag " + q.f("assetTag") + " is already in use");
		else
			a.setAttribute("Tag", q.f("assetTag"));
	}

	private void gps(Req q) throws Exception
	{
		for(Element l : kids(parseXml(q.f("XmlString")), "Location"))
		{
			Date d = parse(text(l, "Timestamp"), utc("MM/dd/yyyy hh:mm:ss aa"));
			String lat = String.valueOf(num(text(l, "Latitude"))), lng = String.valueOf(num(text(l, "Longitude")));
			String alt = String.valueOf(num(text(l, "Altitude")));
			if(!text(l, "AssetId").isEmpty())
			{
				Element a = find("FixedAsset", "Id", text(l, "AssetId"));
				if(a == null)
				{
					q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Asset " + text(l, "AssetId") + " not found");
					return;
				}
				a.setAttribute("Lat", lat);
				a.setAttribute("Lng", lng);
				a.setAttribute("Alt", alt);
			}
			else
				add(mDb, "Position", "Employee", q.user.getAttribute("Employee"), "Lat", lat, "Lng", lng, "Time", iso(d == null ? new Date() : d));
		}
	}

	private void mobileLocations(Req q)
	{
		SimpleDateFormat gmt = utc("MM/dd/yyyy HH:mm:ss");
		Date from = parse(q.f("gmtFromDate"), gmt);
		Date to = parse(q.f("gmtToDate"), gmt);
		boolean recent = q.f("mostrecent").equals("true");
		List<String> ids = words(q.f("employeeIds").replace(',', ' '));
		for(Element e : all("Employee"))
		{
			if(!recent && !ids.contains(e.getAttribute("ID")))
				continue;
			List<Element> points = new ArrayList<Element>();
			for(Element p : all("Position"))
			{
				Date d = parse(p.getAttribute("Time"), ISO_DT);
				if(p.getAttribute("Employee").equals(e.getAttribute("Code")) && d != null && (recent || (from == null || !d.before(from))
					&& (to == null || !d.after(to))))
					points.add(p);
			}
			if(points.isEmpty())
				continue;
			if(recent)
			{
				points.sort((a, b) -> a.getAttribute("Time").compareTo(b.getAttribute("Time")));
				points = points.subList(points.size() - 1, points.size());
			}
			q.out.o("Employee").t("Name", e.getAttribute("Name"));
			for(Element p : points)
				q.out.o("GeoPoint").t("Latitude", p.getAttribute("Lat")).t("Longitude", p.getAttribute("Lng"))
					.t("GMTTimestamp", utc("MM/dd/yyyy hh:mm:ss aa").format(parse(p.getAttribute("Time"), ISO_DT))).c("GeoPoint");
			q.out.c("Employee");
		}
	}

	/************************************************************************************************************************************
	 * INVENTORY
	 ************************************************************************************************************************************/

	private Element itemByUpc(String upc)
	{
		for(Element i : all("ItemType"))
			for(Element u : kids(i, "UPC"))
				if(u.getTextContent().equals(upc))
					return i;
		return null;
	}

	private void itemTypeByUpc(Req q)
	{
		Element i = itemByUpc(q.f("UPC"));
		if(i == null)
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "UPC " + q.f("UPC") + " not found");
		else
			q.out.t("ItemTypeCode", i.getAttribute("Code")).t("Description", i.getAttribute("Description"));
	}

	private void trackingIds(Req q)
	{
		Element i = find("ItemType", "Code", q.f("itemType"));
		if(i == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Item type " + q.f("itemType") + " not found");
			return;
		}
		q.out.t("ItemType", i.getAttribute("Code"));
		for(Element t : kids(i, "Tracking"))
			if(t.getAttribute("Location").equalsIgnoreCase(q.f("inventoryLocation")))
				q.out.t("TrackingId", t.getAttribute("Id"));
	}

	private void physInvCodes(Req q)
	{
		for(Element p : all("PhysicalInventory"))
			if(p.getAttribute("Location").equalsIgnoreCase(q.f("InvLocation")))
			{
				q.out.o("PhysicalInventory").t("InventoryLocation", p.getAttribute("Location")).t("PhysInvCode", p.getAttribute("Code"))
					.t("PhysInvNotes", p.getAttribute("Notes")).t("DateInventoried", out(p.getAttribute("Date"), Common.DateFormat)).o("WorkLists");
				for(Element w : kids(p, "WorkList"))
					q.out.o("WorkList").t("WorkListCode", w.getAttribute("Code")).c("WorkList");
				q.out.c("WorkLists").c("PhysicalInventory");
			}
	}

	private void physInvDetails(Req q)
	{
		Element p = find("PhysicalInventory", "Code", q.f("PhysicalInventory"));
		Element w = p == null ? null : findIn(p, "WorkList", "Code", q.f("WorkList"));
		if(w == null || !p.getAttribute("Location").equalsIgnoreCase(q.f("InvLocation")))
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "Physical inventory work list not found");
			return;
		}
		X x = q.out.o("PhysicalInventory").t("InventoryLocation", p.getAttribute("Location")).t("Code", p.getAttribute("Code"))
			.t("Notes", p.getAttribute("Notes")).t("DateInventoried", out(p.getAttribute("Date"), Common.DateFormat))
			.t("WorkList", w.getAttribute("Code"));
		for(Element l : kids(w, "Line"))
		{
			Element i = find("ItemType", "Code", l.getAttribute("ItemType"));
			Element stock = stock(i, p.getAttribute("Location"));
			x.o("ItemType").t("ServerId", l.getAttribute("ServerId")).t("ItemTypeCode", i.getAttribute("Code"))
				.t("ItemTypeDescription", i.getAttribute("Description")).t("Make", i.getAttribute("Make")).t("Model", i.getAttribute("Model"))
				.t("AisleBin", stock.getAttribute("AisleBin")).t("Category", i.getAttribute("Category"))
				.t("Quantity", l.getAttribute("Counted").isEmpty() ? "-1" : l.getAttribute("Counted"))
				.t("SystemQuantity", num(stock.getAttribute("Quantity"))).t("TrackingType", i.getAttribute("Type"))
				.t("DetailNotes", l.getAttribute("Notes")).o("UPCs");
			for(Element u : kids(i, "UPC"))
				x.t("UPC", u.getTextContent());
			x.c("UPCs").c("ItemType");
		}
		x.c("PhysicalInventory");
	}

	private Element stock(Element item, String location)
	{
		Element s = findIn(item, "Stock", "Location", location);
		return s != null ? s : add(item, "Stock", "Location", location, "Quantity", "0");
	}

	private void inventoryPost(Req q, String kind) throws Exception
	{
		Element in = parseXml(q.f("XmlString"));
		String guid = text(in, "GUID");
		if(!guid.isEmpty() && find("Done", "GUID", guid) != null)
			return;
		List<Element> lines = kids(first(in, "ItemTypes"), "ItemType");
		String problem = null;
		Element po = null, wo = null, pi = null, wl = null;
		String from = text(in, kind.equals("InventoryControlTransfer") ? "FromLocation" : "InvLocation");
		if(find("Location", "Code", from) == null)
			problem = "Inventory location " + from + " not found";
		else if(kind.equals("PurchaseOrderReceive") && (po = find("PurchaseOrder", "Id", text(in, "POId"))) == null)
			problem = "Purchase order " + text(in, "POId") + " not found";
		else if(kind.equals("WorkOrderCheckInOut") && (wo = workOrder(lng(text(in, "WOId")))) == null)
			problem = "Work order " + text(in, "WOId") + " not found";
		else if(kind.equals("InventoryControlTransfer") && find("Location", "Code", text(in, "ToLocation")) == null)
			problem = "Inventory location " + text(in, "ToLocation") + " not found";
		else if(kind.equals("PhysicalInventory") && ((pi = find("PhysicalInventory", "Code", text(in, "Code"))) == null
			|| (wl = findIn(pi, "WorkList", "Code", text(in, "WorkList"))) == null))
			problem = "Physical inventory work list not found";
		if(problem == null)
			for(Element l : lines)
				if(kind.equals("PhysicalInventory") ? findIn(wl, "Line", "ServerId", text(l, "ServerId")) == null
					: find("ItemType", "Code", text(l, "Code")) == null)
					problem = "Item type " + text(l, kind.equals("PhysicalInventory") ? "ServerId" : "Code") + " not found";
		if(problem != null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, problem);
			return;
		}
		for(Element l : lines)
		{
			double qty = num(text(l, "Quantity"));
			if(kind.equals("PhysicalInventory"))
			{
				Element line = findIn(wl, "Line", "ServerId", text(l, "ServerId"));
				// -1 is the app's "not counted yet": such a line stays uncounted.
				if(qty >= 0)
					line.setAttribute("Counted", String.valueOf(qty));
				line.setAttribute("Notes", text(l, "DetailNotes"));
				continue;
			}
			Element item = find("ItemType", "Code", text(l, "Code"));
			Element s = stock(item, from);
			List<String> tracking = new ArrayList<String>();
			for(Element t : list(l, "TrackingId"))
				tracking.add(t.getTextContent());
			if(kind.equals("PurchaseOrderReceive"))
			{
				s.setAttribute("Quantity", String.valueOf(num(s.getAttribute("Quantity")) + qty));
				Element pl = findIn(po, "Line", "ItemType", item.getAttribute("Code"));
				if(pl == null)
					pl = add(po, "Line", "ItemType", item.getAttribute("Code"), "Ordered", "0");
				pl.setAttribute("Received", String.valueOf(num(pl.getAttribute("Received")) + qty));
				for(Element t : list(l, "TrackingInfo"))
					add(item, "Tracking", "Id", text(t, "TrackingId"), "Serial", text(t, "SerialNumber"), "Location", from);
			}
			else if(kind.equals("InventoryControlTransfer"))
			{
				String to = text(in, "ToLocation");
				s.setAttribute("Quantity", String.valueOf(num(s.getAttribute("Quantity")) - qty));
				Element t2 = stock(item, to);
				t2.setAttribute("Quantity", String.valueOf(num(t2.getAttribute("Quantity")) + qty));
				for(Element t : kids(item, "Tracking"))
					if(tracking.contains(t.getAttribute("Id")))
						t.setAttribute("Location", to);
				for(Element a : all("FixedAsset"))
					if(tracking.contains(a.getAttribute("TrackingId")))
						a.setAttribute("InventoryLocation", to);
			}
			else
			{
				s.setAttribute("Quantity", String.valueOf(num(s.getAttribute("Quantity")) - qty));
				if(qty <= 0)
					continue;
				Element mat = first(wo, "WorkOrderMaterial");
				if(mat == null)
					mat = add(wo, "WorkOrderMaterial");
				Element it = add(mat, "Item", "ID", String.valueOf(++mSeq), "IsUpdated", "No", "IsDeleted", "No", "GUID", UUID.randomUUID().toString());
				add(it, "ItemTypeCode").setTextContent(item.getAttribute("Code"));
				add(it, "InvLocationCode").setTextContent(from);
				add(it, "ItemTypeDesc").setTextContent(item.getAttribute("Description"));
				add(it, "Quantity").setTextContent(String.valueOf(qty));
			}
		}
		if(kind.equals("PhysicalInventory"))
			for(int i = 1; i <= 3; i++)
				if(!text(in, "Signer" + i + "Name").isEmpty())
					add(pi, "Signature", "WorkList", wl.getAttribute("Code"), "Signer", text(in, "Signer" + i + "Name"), "Date",
						text(in, "Signature" + i + "Date")).setTextContent(text(in, "Signature" + i).replaceAll("\\s", ""));
		if(!guid.isEmpty())
			add(mDb, "Done", "GUID", guid);
	}

	private void addUpc(Req q)
	{
		Element i = find("ItemType", "Code", q.f("itemType"));
		Element owner = itemByUpc(q.f("upc"));
		if(i == null || q.f("upc").isEmpty() || owner != null && owner != i)
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, i == null ? "Item type " + q.f("itemType") + " not found"
				: "UPC " + q.f("upc") + " is already assigned");
		else if(owner == null)
			add(i, "UPC").setTextContent(q.f("upc"));
	}

	private void addItemType(Req q)
	{
		Element old = find("ItemType", "Code", q.f("code"));
		if(old != null || q.f("code").isEmpty() || find("Location", "Code", q.f("invLocation")) == null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, old != null ? "Item type " + q.f("code") + " already exists"
				: "Item type code and inventory location are required");
			return;
		}
		if(!q.f("upc").isEmpty() && itemByUpc(q.f("upc")) != null)
		{
			q.fail(Common.ResponseErrorCodeEnum.UpdateError, "UPC " + q.f("upc") + " is already assigned");
			return;
		}
		Element i = add(mDb, "ItemType", "Code", q.f("code"), "Description", q.f("description"), "Type", "1", "Breakdown", "no", "Make",
			q.f("make"), "Model", q.f("model"), "Cost", q.f("costPrice"), "Bill", q.f("billPrice"));
		if(!q.f("upc").isEmpty())
			add(i, "UPC").setTextContent(q.f("upc"));
		add(i, "Stock", "Location", q.f("invLocation"), "Quantity", String.valueOf(num(q.f("quantity"))));
	}

	private void exceptions(Req q) throws Exception
	{
		for(Element e : kids(parseXml(q.f("XmlString")), "Exception"))
			add(mDb, "ClientException", "User", q.user.getAttribute("Name"), "Date", text(e, "Date"), "Message", text(e, "Message"));
	}

	/************************************************************************************************************************************
	 * WORK ORDER XML
	 ************************************************************************************************************************************/

	private Element workOrder(long code)
	{
		for(Element e : all("WorkOrder"))
			if(lng(text(e, "WOId")) == code)
				return e;
		return null;
	}

	private String md5(Element wo) throws Exception
	{
		return md5(serialize(wo));
	}

	/** The stored work order as the app's WorkOrderHandler reads it: md5sum attribute, dates in the app's formats. */
	private String woXml(Element stored, boolean withSignature) throws Exception
	{
		Element wo = (Element) stored.cloneNode(true);
		wo.setAttribute("md5sum", md5(stored));
		if(!withSignature && first(wo, "WorkOrderSignature") != null)
			wo.removeChild(first(wo, "WorkOrderSignature"));
		for(String n : DT_FIELDS)
			for(Element e : list(wo, n))
				e.setTextContent(out(e.getTextContent(), Common.DateTimeFormat));
		for(String n : D_FIELDS)
			for(Element e : list(wo, n))
				e.setTextContent(out(e.getTextContent(), Common.DateFormat));
		for(String n : T_FIELDS)
			for(Element e : list(wo, n))
				e.setTextContent(out(e.getTextContent(), Common.TimeFormat));
		for(Element e : list(wo, "DateSigned"))
			e.setTextContent(out(e.getTextContent(), new SimpleDateFormat("MM/dd/yyyy HH:mm:ss aa", Locale.US)));
		for(Element e : list(wo, "Quantity"))
			e.setTextContent(Common.ServerDecimalFormat().format(num(e.getTextContent())));
		return serialize(wo);
	}

	/** Dates of a posted work order, from the app's request formats into the stored form. */
	private void convertIn(Element wo)
	{
		for(String n : DT_FIELDS)
			for(Element e : list(wo, n))
			{
				Date d = parse(e.getTextContent(), Common.StatusDateTimeFormat);
				if(d == null)
					d = parse(e.getTextContent(), Common.DateTimeFormat);
				if(d == null)
					d = parse(e.getTextContent(), Common.DateFormat);
				e.setTextContent(d == null ? "" : iso(d));
			}
		for(String n : D_FIELDS)
			for(Element e : list(wo, n))
				e.setTextContent(isoOf(e.getTextContent(), Common.DateFormat));
		for(String n : T_FIELDS)
			for(Element e : list(wo, n))
				e.setTextContent(isoOf(e.getTextContent(), Common.TimeFormat));
		for(Element e : list(wo, "DateSigned"))
			e.setTextContent(isoOf(e.getTextContent(), utc("MM/dd/yyyy hh:mm:ss aa")));
	}

	/************************************************************************************************************************************
	 * HELPERS
	 ************************************************************************************************************************************/

	private static final class X
	{
		final StringBuilder b = new StringBuilder();

		X o(String n, String... attrs)
		{
			b.append('<').append(n);
			for(int i = 0; i + 1 < attrs.length; i += 2)
				if(attrs[i + 1] != null && !attrs[i + 1].isEmpty())
					b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			b.append('>');
			return this;
		}

		X c(String n) { b.append("</").append(n).append('>'); return this; }

		X x(Object v) { b.append(esc(v == null ? "" : String.valueOf(v))); return this; }

		X t(String n, Object v) { return o(n).x(v).c(n); }

		X opt(String n, String v) { return v.isEmpty() ? this : t(n, v); }

		static String esc(String s)
		{
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	private Element parseXml(String s) throws Exception
	{
		String t = s.trim();
		if(!t.startsWith("<"))
			t = new String(Base64.getMimeDecoder().decode(t), StandardCharsets.UTF_8);
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(t.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		clean(e);
		return e;
	}

	/** Drops whitespace between elements and resolves relative seed dates. */
	private static void clean(Element e)
	{
		NodeList n = e.getChildNodes();
		boolean hasElements = false;
		for(int i = 0; i < n.getLength(); i++)
			hasElements |= n.item(i).getNodeType() == Node.ELEMENT_NODE;
		for(int i = n.getLength() - 1; i >= 0; i--)
		{
			Node k = n.item(i);
			if(k.getNodeType() == Node.ELEMENT_NODE)
				clean((Element) k);
			else if(k.getNodeType() == Node.TEXT_NODE && hasElements && k.getTextContent().trim().isEmpty())
				e.removeChild(k);
			else if(k.getNodeType() == Node.TEXT_NODE)
				k.setTextContent(relative(k.getTextContent()));
		}
		for(int i = 0; i < e.getAttributes().getLength(); i++)
		{
			Node a = e.getAttributes().item(i);
			a.setNodeValue(relative(a.getNodeValue()));
		}
	}

	private static String relative(String s)
	{
		Matcher m = RELATIVE.matcher(s.trim());
		if(!m.matches())
			return s;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
		c.set(Calendar.HOUR_OF_DAY, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
		c.set(Calendar.MINUTE, m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
		c.set(Calendar.SECOND, 0);
		return iso(c.getTime());
	}

	private static String serialize(Element e) throws Exception
	{
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}

	private static String md5(String s) throws Exception
	{
		StringBuilder h = new StringBuilder();
		for(byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			h.append(String.format("%02x", b));
		return h.toString();
	}

	private static String iso(Date d) { return new SimpleDateFormat(ISO_DT, Locale.US).format(d); }

	private static SimpleDateFormat utc(String pattern)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static Date parse(String s, Object format)
	{
		if(s == null || s.trim().isEmpty())
			return null;
		DateFormat f = format instanceof String ? new SimpleDateFormat((String) format, Locale.US) : (DateFormat) ((DateFormat) format).clone();
		f.setLenient(false);
		try
		{
			return f.parse(s.trim());
		}
		catch(Exception e)
		{
			return null;
		}
	}

	private static String out(String isoValue, DateFormat format)
	{
		Date d = parse(isoValue, ISO_DT);
		return d == null ? isoValue : ((DateFormat) format.clone()).format(d);
	}

	private static String isoOf(String value, DateFormat format)
	{
		Date d = parse(value, format);
		return d == null ? value : iso(d);
	}

	private static long lng(String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	private static double num(String s)
	{
		try
		{
			return Double.parseDouble(s.trim().replace(',', '.'));
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	private static List<String> words(String s)
	{
		List<String> l = new ArrayList<String>();
		for(String w : s.trim().split("\\s+"))
			if(!w.isEmpty())
				l.add(w);
		return l;
	}

	private static List<Element> kids(Element p, String name)
	{
		List<Element> l = new ArrayList<Element>();
		if(p != null)
			for(Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
				if(n instanceof Element && (name == null || ((Element) n).getTagName().equals(name)))
					l.add((Element) n);
		return l;
	}

	private static List<Element> list(Element p, String name)
	{
		List<Element> l = new ArrayList<Element>();
		NodeList n = p.getElementsByTagName(name);
		for(int i = 0; i < n.getLength(); i++)
			l.add((Element) n.item(i));
		return l;
	}

	private static Element first(Element p, String name)
	{
		List<Element> l = kids(p, name);
		return l.isEmpty() ? null : l.get(0);
	}

	private static String text(Element p, String name)
	{
		List<Element> l = p == null ? new ArrayList<Element>() : list(p, name);
		return l.isEmpty() ? "" : l.get(0).getTextContent();
	}

	private static void setText(Element p, String name, String value)
	{
		Element e = first(p, name);
		if(e == null)
			e = (Element) p.insertBefore(p.getOwnerDocument().createElement(name), p.getFirstChild());
		e.setTextContent(value);
	}

	private List<Element> all(String name) { return kids(mDb, name); }

	private List<String> values(String name)
	{
		List<String> l = new ArrayList<String>();
		for(Element e : all(name))
			l.add(e.getTextContent());
		return l;
	}

	private Element find(String name, String attr, String value) { return findIn(mDb, name, attr, value); }

	private static Element findIn(Element p, String name, String attr, String value)
	{
		for(Element e : kids(p, name))
			if(e.getAttribute(attr).equalsIgnoreCase(value))
				return e;
		return null;
	}

	private Element fileOf(String record, String code, String name)
	{
		for(Element f : all("File"))
			if(f.getAttribute("Record").equals(record) && f.getAttribute("Code").equals(code) && f.getAttribute("Name").equals(name))
				return f;
		return null;
	}

	private Element userByName(String name)
	{
		return name == null ? null : find("User", "Name", name.trim());
	}

	private Element add(Element p, String name, String... attrs)
	{
		Element e = p.getOwnerDocument().createElement(name);
		for(int i = 0; i + 1 < attrs.length; i += 2)
			e.setAttribute(attrs[i], attrs[i + 1]);
		p.appendChild(e);
		return e;
	}
}
