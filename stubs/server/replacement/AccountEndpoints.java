/*
 * Replacement of the provider's billing service (a plain one), against the balance kept in each user's data
 * ("balance", in the server's currency: config "currency", USD by default): the signed-in user's balance
 * (/balance.ashx), the recharge amounts on sale (SOAP GetChargeAmounts at /service.asmx), Play purchases (/gpid.ashx
 * hands out the transaction id a purchase must carry, /gpf.ashx checks a purchase and credits it once), JSON-RPC at
 * the root (BalanceTransfer.Do moves credit between two users; MobileTopUp.Lookup and MobileTopUp.Do top up a phone
 * number through its operator) and the calling plans (/plans.ashx: getPlans, getPlan, buyPlan, cancelPlan; a
 * refused call answers {"err":442} when the balance is short, {"err":447} otherwise).
 */
package replacement;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import replacement.ProviderServer.Response;
import replacement.ProviderServer.User;

public class AccountEndpoints {

	/** A calling plan on offer; a periodic one renews every period until cancelled. */
	public static class Plan {
		final int id;
		final String name;
		final boolean periodic;
		final int days;
		final String startupCost;
		final String periodCost;
		final int minutes;
		final String[] tariffs;

		public Plan(int id, String name, boolean periodic, int days, String startupCost, String periodCost, int minutes,
				String... tariffs) {
			this.id = id;
			this.name = name;
			this.periodic = periodic;
			this.days = days;
			this.startupCost = startupCost;
			this.periodCost = periodCost;
			this.minutes = minutes;
			this.tariffs = tariffs;
		}
	}

	/** A user's hold of a plan, active until it expires. */
	static class Subscription {
		LocalDate expiry;
		boolean renews;
		int minutesLeft;
	}

	/** A mobile operator: the numbers it serves (by prefix) and its top-ups, id to {price, amount, currency}. */
	public static class Operator {
		final String id;
		final String country;
		final String prefix;
		final Map<String, String[]> products = new ConcurrentSkipListMap<String, String[]>();

		public Operator(String id, String country, String prefix) {
			this.id = id;
			this.country = country;
			this.prefix = prefix;
		}

		public Operator product(String productId, String price, String amount, String currency) {
			products.put(productId, new String[] { price, amount, currency });
			return this;
		}
	}

	static class RpcError extends Exception {
		final int code;

		RpcError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static final Map<ProviderServer, AccountEndpoints> STATES = new WeakHashMap<ProviderServer, AccountEndpoints>();

	/** The recharge amounts on sale: Play product id to the credit it buys. */
	public final Map<String, String> chargeAmounts = new ConcurrentSkipListMap<String, String>();
	public final Map<Integer, Plan> plans = new ConcurrentSkipListMap<Integer, Plan>();
	public final List<Operator> operators = new CopyOnWriteArrayList<Operator>();
	/** Top-ups done: "number productId". */
	public final List<String> topUps = new CopyOnWriteArrayList<String>();
	/** Transaction ids handed out, with their user; and the purchase tokens credited. */
	final Map<String, String> transactions = new ConcurrentHashMap<String, String>();
	final Set<String> credited = ConcurrentHashMap.newKeySet();
	/** By login + "/" + plan id. */
	final Map<String, Subscription> subscriptions = new ConcurrentHashMap<String, Subscription>();
	private final AtomicLong mNextId = new AtomicLong(System.currentTimeMillis());
	private final ProviderServer server;

	private AccountEndpoints(ProviderServer server) {
		this.server = server;
	}

	/** This server's billing state (after register). */
	public static synchronized AccountEndpoints of(ProviderServer server) {
		return STATES.get(server);
	}

	public static void register(final ProviderServer server) {
		final AccountEndpoints state = new AccountEndpoints(server);
		synchronized (AccountEndpoints.class) {
			STATES.put(server, state);
		}
		server.register("/balance.ashx", request -> {
			User user = server.authenticate(request);
			return user == null ? ProviderServer.unauthorized() : Response.json(new JSONObject()
					.put("balance", balance(user).toPlainString()).put("currency", state.currency()).toString());
		});
		server.register("/service.asmx", request -> {
			Document envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request.body));
			User user = server.users.get(envelope.getElementsByTagName("login").item(0).getTextContent());
			if (user == null || !user.password.equals(envelope.getElementsByTagName("password").item(0).getTextContent())
					|| !String.valueOf(request.header("SOAPAction")).contains("GetChargeAmounts")) {
				// A refused request gets a plain-text 500 rather than the SOAP Fault envelope SOAP
				// uses to report an error.
				return Response.text(500, "refused");
			}
			StringBuilder rows = new StringBuilder();
			for (Map.Entry<String, String> amount : state.chargeAmounts.entrySet()) {
				rows.append("<ChargeAmount><Amount>").append(amount.getValue()).append("</Amount><ProductId currency=\"")
						.append(state.currency()).append("\">").append(amount.getKey()).append("</ProductId></ChargeAmount>");
			}
			Response response = new Response(200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
					+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetChargeAmountsResponse"
					+ " xmlns=\"http://tempuri.org/\"><GetChargeAmountsResult>" + rows + "</GetChargeAmountsResult>"
					+ "</GetChargeAmountsResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
			response.headers.put("Content-Type", "text/xml; charset=utf-8");
			return response;
		});
		server.register("/gpid.ashx", request -> {
			User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			String id = String.valueOf(state.mNextId.incrementAndGet());
			state.transactions.put(id, user.login);
			return Response.ok(id);
		});
		server.register("/gpf.ashx", request -> {
			User user = server.authenticate(request);
			return user == null ? ProviderServer.unauthorized()
					: Response.json(new JSONArray().put(state.finalizePurchase(user, request.param("d"), request.param("s")))
							.toString());
		});
		server.register("/", request -> {
			if (!request.path.equals("/")) {
				return Response.text(404, "no such endpoint");
			}
			User user = server.authenticate(request);
			if (user == null) {
				return ProviderServer.unauthorized();
			}
			// A body that is not one JSON object, such as a JSON-RPC batch array or text that does
			// not parse, throws here rather than getting a JSON-RPC error answer.
			JSONObject call = new JSONObject(request.text());
			JSONObject params = call.optJSONObject("params") == null ? new JSONObject() : call.optJSONObject("params");
			// Unlike JSON-RPC 2.0, a call with no id, a notification, is still answered; its
			// answer then carries no id, as org.json drops a key put with null.
			JSONObject answer = new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id"));
			try {
				answer.put("result", state.call(user, call.optString("method"), params));
			} catch (RpcError e) {
				answer.put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
			}
			return Response.json(answer.toString());
		});
		server.register("/plans.ashx", request -> {
			User user = server.authenticate(request);
			return user == null ? ProviderServer.unauthorized() : Response.json(state.plansCall(user,
					String.valueOf(request.param("m")), new JSONObject(String.valueOf(request.params.getOrDefault("pm", "{}")))));
		});
	}

	String currency() {
		return server.config.getOrDefault("currency", "USD");
	}

	static BigDecimal balance(User user) {
		return new BigDecimal(user.data.getOrDefault("balance", "0")).setScale(2, RoundingMode.HALF_UP);
	}

	/** Adds the amount (negative: takes it off); false, and nothing changes, when the balance would fall below 0. */
	synchronized boolean move(User user, BigDecimal amount) {
		BigDecimal after = balance(user).add(amount);
		if (after.signum() < 0) {
			return false;
		}
		user.data.put("balance", after.toPlainString());
		return true;
	}

	/** Credits a purchase once: it must be signed, carry a transaction id issued to the user, and buy a known amount. */
	synchronized JSONObject finalizePurchase(User user, String data, String signature) throws Exception {
		JSONObject purchase = new JSONObject(data);
		String token = purchase.getString("purchaseToken");
		String payload = purchase.optString("developerPayload");
		String amount = chargeAmounts.get(purchase.optString("productId"));
		String refusal = null;
		if (!credited.contains(token)) {
			// Any non-empty signature passes; it is not verified against the purchase data as a
			// Google Play purchase signature can be.
			if (signature == null || signature.isEmpty()) {
				refusal = "unsigned purchase";
			} else if (!user.login.equals(transactions.get(payload))) {
				refusal = "unknown transaction";
			} else if (amount == null) {
				refusal = "unknown product";
			} else {
				transactions.remove(payload);
				credited.add(token);
				move(user, new BigDecimal(amount));
			}
		}
		JSONObject answer = new JSONObject().put("status", refusal == null ? "0" : "1").put("notificationId", token)
				.put("orderId", purchase.optString("orderId"));
		return refusal == null ? answer : answer.put("message", refusal);
	}

	Object call(User user, String method, JSONObject params) throws Exception {
		switch (method) {
		case "BalanceTransfer.Do":
			User target = server.users.get(params.optString("targetLogin"));
			if (target == null || target == user) {
				throw new RpcError(-2, "Destination not supported");
			}
			BigDecimal amount = amount(params.optString("amount"));
			synchronized (this) {
				if (!move(user, amount.negate())) {
					throw new RpcError(-4, "Transfer too big");
				}
				move(target, amount);
			}
			return true;
		case "MobileTopUp.Lookup":
			Operator operator = operatorOf(params.optString("phoneNumber"));
			JSONArray amounts = new JSONArray();
			for (Map.Entry<String, String[]> product : operator.products.entrySet()) {
				amounts.put(new JSONObject().put("id", product.getKey()).put("srcAmount", product.getValue()[0])
						.put("destAmount", product.getValue()[1]).put("destCurrency", product.getValue()[2]));
			}
			return new JSONObject().put("phoneNumber", params.optString("phoneNumber")).put("operatorId", operator.id)
					.put("countryName", operator.country).put("amounts", amounts);
		case "MobileTopUp.Do":
			Operator to = operatorOf(params.optString("phoneNumber"));
			String[] product = to.products.get(params.optString("productId"));
			if (product == null || !to.id.equals(params.optString("operatorId"))) {
				throw new RpcError(-2, "Unknown product");
			}
			if (!move(user, amount(product[0]).negate())) {
				throw new RpcError(-4, "Not enough credit");
			}
			topUps.add(params.optString("phoneNumber") + " " + params.optString("productId"));
			return true;
		default:
			throw new RpcError(-32601, "Method not found");
		}
	}

	private static BigDecimal amount(String text) throws RpcError {
		try {
			BigDecimal amount = new BigDecimal(text);
			if (amount.signum() > 0) {
				return amount;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new RpcError(-10, "Wrong amount");
	}

	private Operator operatorOf(String number) throws RpcError {
		String digits = number.replaceAll("\\D", "");
		for (Operator operator : operators) {
			if (digits.startsWith(operator.prefix)) {
				return operator;
			}
		}
		throw new RpcError(-2, "No operator for " + number);
	}

	/** The user's hold of the plan while it is active; null otherwise. */
	private Subscription active(User user, Plan plan) {
		Subscription held = subscriptions.get(user.login + "/" + plan.id);
		return held != null && !held.expiry.isBefore(LocalDate.now()) ? held : null;
	}

	private static String date(LocalDate day) {
		return day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth();
	}

	public synchronized String plansCall(User user, String method, JSONObject pm) throws Exception {
		if (method.equals("getPlans")) {
			JSONArray list = new JSONArray();
			for (Plan plan : plans.values()) {
				Subscription held = active(user, plan);
				list.put(new JSONObject().put("n", plan.name).put("ds", plan.minutes + " min: " + String.join(", ", plan.tariffs))
						.put("id", plan.id).put("pr", plan.periodic).put("pn", plan.days).put("pc", plan.periodCost)
						.put("sc", plan.startupCost).put("a", held != null).put("av", held == null || !held.renews)
						.put("ex", held == null ? "" : date(held.expiry))
						.put("dl", held == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), held.expiry)));
			}
			return list.toString();
		}
		Plan plan = plans.get(pm.optInt("id", -1));
		Subscription held = plan == null ? null : active(user, plan);
		if (plan != null && method.equals("getPlan")) {
			JSONArray tariffs = new JSONArray();
			for (String tariff : plan.tariffs) {
				tariffs.put(new JSONObject().put("n", tariff).put("as", held == null ? plan.minutes : held.minutesLeft)
						.put("ut", "mm").put("ft", "mm"));
			}
			return new JSONObject().put("tp", tariffs).toString();
		}
		if (plan != null && method.equals("buyPlan") && (held == null || !held.renews)) {
			if (!move(user, amount(held == null ? plan.startupCost : plan.periodCost).negate())) {
				return "{\"err\":442}";
			}
			if (held == null) {
				held = new Subscription();
				held.expiry = LocalDate.now();
				subscriptions.put(user.login + "/" + plan.id, held);
			}
			held.expiry = held.expiry.plusDays(plan.days);
			held.minutesLeft += plan.minutes;
			held.renews = plan.periodic;
		} else if (plan != null && method.equals("cancelPlan") && held != null && held.renews) {
			held.renews = false;
		} else {
			return "{\"err\":447}";
		}
		return new JSONObject().put("id", plan.id).put("av", !held.renews).put("ex", date(held.expiry)).toString();
	}
}
