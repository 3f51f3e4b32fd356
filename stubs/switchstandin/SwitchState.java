// Part of the stand-in for the VoIP switch (see SwitchServer): its state, loaded from the data file
// (stubs/switch-data.txt, whose header describes each record), and the answer to each request of
// shared/protocol.md, computed from that state and changing it.
package switchstandin;

import switchstandin.SwitchServer.Packet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SwitchState {
    static final int PAGE_SIZE = 5;
    /** The login reply's permission flags, in the order the data file may list them. */
    static final int[] FLAGS = {8192, 8193, 8194, 8212, 8195, 8199, 8200, 8201, 8208, 8209, 8210, 8211};
    static final String[] TYPE_NAMES = {"", "originating", "terminating", "both", "reseller"};

    static class Account {
        String id, password, parent, otp;
        int type;
        boolean prepaid;
        String commission;
        double balance, credit;
        List<Integer> flags = new ArrayList<>();
    }

    static class Pin {
        String no, password, parent, batch;
        double balance, credit;
    }

    static class Country {
        String code, name;
    }

    static class Operator {
        String code, country, name, topUpCurrency, costCurrency;
        double rate, buyRate;
    }

    static class Service {
        String code, operator, name;
        boolean isDefault;
        List<String> denominations;
    }

    static class ActiveCall {
        String client, dialed;
        long started;
    }

    static class Call {
        String client, region;
        long started;
        int seconds;
        double sale, cost;
    }

    static class Payment {
        String client, type, description, addedBy;
        double amount;
    }

    static class TopUp {
        String mobile, client, status;
        double amount, sale, cost;
        long time;
    }

    static class Session {
        byte[] key;
        String userId;
        Account pending, account;
        long lastSeen;
    }

    long idleMillis;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Pin> pins = new LinkedHashMap<>();
    final List<String[]> voicePlans = new ArrayList<>();
    final List<String[]> mtuPlans = new ArrayList<>();
    final List<Country> countries = new ArrayList<>();
    final List<Operator> operators = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<ActiveCall> activeCalls = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final List<Payment> payments = new ArrayList<>();
    final List<TopUp> topUps = new ArrayList<>();
    private final Random random = new SecureRandom();

    /** Reads the data file: one record a line, its fields separated by '|'; '#' starts a comment. */
    public static SwitchState load(Path file) throws IOException {
        SwitchState state = new SwitchState();
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "idle":
                    state.idleMillis = Long.parseLong(f[1]) * 1000;
                    break;
                case "account":
                    Account a = new Account();
                    a.id = f[1];
                    a.password = f[2];
                    a.parent = f[3].equals("-") ? null : f[3];
                    a.type = Integer.parseInt(f[4]);
                    a.prepaid = f[5].equals("1");
                    a.commission = f[6];
                    a.balance = Double.parseDouble(f[7]);
                    a.credit = Double.parseDouble(f[8]);
                    a.otp = f[9].equals("-") ? null : f[9];
                    for (String flag : f[10].split(",")) {
                        if (!flag.isEmpty()) {
                            a.flags.add(Integer.parseInt(flag));
                        }
                    }
                    state.accounts.put(a.id, a);
                    break;
                case "pin":
                    state.addPin(f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6]));
                    break;
                case "voiceplan":
                    state.voicePlans.add(new String[] {f[1], f[2], f[3]});
                    break;
                case "mtuplan":
                    state.mtuPlans.add(new String[] {f[1], f[2]});
                    break;
                case "country":
                    Country c = new Country();
                    c.code = f[1];
                    c.name = f[2];
                    state.countries.add(c);
                    break;
                case "operator":
                    Operator o = new Operator();
                    o.code = f[1];
                    o.country = f[2];
                    o.name = f[3];
                    o.topUpCurrency = f[4];
                    o.costCurrency = f[5];
                    o.rate = Double.parseDouble(f[6]);
                    o.buyRate = Double.parseDouble(f[7]);
                    state.operators.add(o);
                    break;
                case "service":
                    Service s = new Service();
                    s.code = f[1];
                    s.operator = f[2];
                    s.name = f[3];
                    s.isDefault = f[4].equals("1");
                    s.denominations = f[5].isEmpty() ? List.of() : Arrays.asList(f[5].split(","));
                    state.services.add(s);
                    break;
                case "activecall":
                    ActiveCall ac = new ActiveCall();
                    ac.client = f[1];
                    ac.dialed = f[2];
                    ac.started = now - Long.parseLong(f[3]) * 1000;
                    state.activeCalls.add(ac);
                    break;
                case "call":
                    Call call = new Call();
                    call.client = f[1];
                    call.region = f[2];
                    call.started = now - Long.parseLong(f[3]) * 60000;
                    call.seconds = Integer.parseInt(f[4]);
                    call.sale = Double.parseDouble(f[5]);
                    call.cost = Double.parseDouble(f[6]);
                    state.calls.add(call);
                    break;
                case "payment":
                    state.addPayment(f[1], f[2], Double.parseDouble(f[3]), f[4], f[5]);
                    break;
                case "topup":
                    TopUp t = new TopUp();
                    t.mobile = f[1];
                    t.amount = Double.parseDouble(f[2]);
                    t.client = f[3];
                    t.status = f[4];
                    t.time = now - Long.parseLong(f[5]) * 60000;
                    t.sale = Double.parseDouble(f[6]);
                    t.cost = Double.parseDouble(f[7]);
                    state.topUps.add(t);
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
        return state;
    }

    /** Answers one request of a session: one reply, or two for the rate plans (37, then 38). */
    synchronized List<Packet> handle(Session session, Packet request) {
        Packet reply = new Packet(request.type);
        long now = System.currentTimeMillis();
        switch (request.type) {
            case 1:
                session.userId = request.get(4114);
                session.key = new byte[72];
                random.nextBytes(session.key);
                session.account = null;
                return List.of(reply.add(4100, session.key));
            case 10:
                Account account = accounts.get(session.userId);
                if (account == null || session.key == null || !account.password.equals(decode(session.key, request.raw(4115)))) {
                    return List.of(reply.add(4124, "Login failed: user id or password not found"));
                }
                if (account.otp != null) {
                    session.pending = account;
                    return List.of(reply.add(4190, "1"));
                }
                return List.of(logIn(session, account, reply.add(4190, "0")));
            case 27:
                if (session.pending == null || !session.pending.otp.equals(request.get(4191))) {
                    return List.of(reply.add(4124, "Wrong OTP"));
                }
                return List.of(logIn(session, session.pending, reply));
            default:
                if (session.account == null || now - session.lastSeen > idleMillis) {
                    session.account = null;
                    return List.of(new Packet(7));
                }
                session.lastSeen = now;
                return answer(session.account, session.key, request, reply);
        }
    }

    private Packet logIn(Session session, Account account, Packet reply) {
        session.account = account;
        session.pending = null;
        session.lastSeen = System.currentTimeMillis();
        reply.add(4123, "Login successful").add(4161, account.type).add(4192, session.lastSeen)
                .add(4184, account.prepaid ? 1 : 0).add(4185, account.commission);
        for (int flag : FLAGS) {
            reply.add(flag, account.flags.contains(flag) ? 1 : 0);
        }
        return reply;
    }

    private List<Packet> answer(Account login, byte[] key, Packet request, Packet reply) {
        switch (request.type) {
            case 5:
                return List.of(reply.add(4116, money(login.balance)));
            case 37:
                String form = request.get(4161, "");
                for (String[] plan : voicePlans) {
                    if (Arrays.asList(plan[2].split(",")).contains(form)) {
                        reply.add(4171, plan[1]).add(4105, plan[0]);
                    }
                }
                reply.add(4104, login.id).add(4170, login.id).add(4129, 1);
                Packet mtu = new Packet(38);
                for (String[] plan : mtuPlans) {
                    mtu.add(4172, plan[1]).add(4106, plan[0]);
                }
                return List.of(reply, mtu.add(4129, 1));
            case 36:
                String typed = request.get(4100, request.get(4151, ""));
                for (Account a : accounts.values()) {
                    if (a.type == 4 && inTree(login, a.id) && a.id.startsWith(typed)) {
                        reply.add(4170, a.id).add(4104, a.id);
                    }
                }
                return List.of(reply);
            case 24:
            case 25:
                return List.of(addPins(login, request, reply));
            case 4:
                return List.of(addReseller(login, request, reply));
            case 20:
                String pinFilter = request.get(4100, "");
                String batchFilter = request.get(4166, "");
                List<Pin> found = new ArrayList<>();
                for (Pin pin : pins.values()) {
                    if (login.id.equals(pin.parent) && pin.no.contains(pinFilter) && pin.batch.contains(batchFilter)) {
                        found.add(pin);
                    }
                }
                return List.of(page(reply, found, request, (pin, r) -> r.add(4100, pin.no).add(4166, pin.batch)
                        .add(4102, money(pin.balance)).add(4167, money(pin.credit))));
            case 21:
                return List.of(recharge(login, request, reply, true));
            case 23:
                return List.of(recharge(login, request, reply, false));
            case 33:
                for (String no : request.all(4100)) {
                    Pin pin = pins.get(no);
                    reply.add(4168, money(pin.balance)).add(4169, money(pin.credit));
                }
                return List.of(reply);
            case 35:
                for (String id : request.all(4114)) {
                    Account a = accounts.get(id);
                    reply.add(4114, id).add(4168, money(a.balance)).add(4169, money(a.credit));
                }
                return List.of(reply);
            case 22:
                return List.of(clients(login, request, reply));
            case 11:
                String holder = request.get(4114, "");
                String password = ownPin(login, holder) ? pins.get(holder).password
                        : isClient(login, holder) ? accounts.get(holder).password : null;
                return List.of(password == null ? reply.add(4134, "Account " + holder + " not found")
                        : reply.add(4115, encode(key, password)));
            case 34:
                return List.of(changePin(login, key, request, reply));
            case 32:
                return List.of(changeClient(login, key, request, reply));
            case 78:
                String start = request.get(4100, "");
                for (Account a : accounts.values()) {
                    if (isClient(login, a.id) && a.id.startsWith(start)) {
                        reply.add(4151, a.id).add(4114, a.id);
                    }
                }
                return List.of(reply);
            case 79:
                return List.of(countries(login, request, reply));
            case 80:
                return List.of(operators(request, reply));
            case 81:
                reply.add(4183, request.get(4183)).add(4114, request.get(4114));
                for (Service s : services) {
                    if (s.operator.equals(request.get(4183))) {
                        reply.add(4186, s.name).add(4187, s.code);
                        if (s.isDefault) {
                            reply.add(4118, 1);
                        }
                    }
                }
                return List.of(reply);
            case 77:
                List<String> denominations = new ArrayList<>();
                for (Service s : services) {
                    if (s.isDefault && s.operator.equals(request.get(4183))) {
                        denominations.addAll(s.denominations);
                    }
                }
                reply.add(4183, request.get(4183)).add(4114, request.get(4114));
                return List.of(listPage(reply, denominations, request, (d, r) -> r.add(4117, d)));
            case 13:
                Operator operator = operator(request.get(4183));
                try {
                    return List.of(reply.add(4157, money(Double.parseDouble(request.get(4157)) * operator.rate)));
                } catch (RuntimeException e) {
                    return List.of(reply.add(4134, "Invalid amount or operator"));
                }
            case 8:
                return List.of(topUp(login, request, reply));
            case 12:
                List<TopUp> history = new ArrayList<>();
                for (TopUp t : topUps) {
                    if (login.id.equals(t.client) || isClient(login, t.client)) {
                        history.add(0, t);
                    }
                }
                return List.of(page(reply, history, request, (t, r) -> r.add(4136, history.indexOf(t) + 1)
                        .add(4156, t.mobile).add(4157, money(t.amount)).add(4158, t.client).add(4159, t.status)));
            case 14:
                List<Payment> made = new ArrayList<>();
                double recharged = 0, credited = 0;
                for (Payment p : payments) {
                    if (login.id.equals(p.addedBy)) {
                        made.add(0, p);
                        recharged += p.type.equals("Recharge") ? p.amount : 0;
                        credited += p.type.equals("Credit") ? p.amount : 0;
                    }
                }
                reply.add(4097, money(recharged)).add(4098, money(credited));
                return List.of(page(reply, made, request, (p, r) -> r.add(4136, made.indexOf(p) + 1).add(4114, p.client)
                        .add(4103, p.type).add(4157, money(p.amount)).add(4128, p.description).add(4160, p.addedBy)));
            case 2:
                return List.of(monitoring(login, request, reply));
            case 16:
                return List.of(profit(login, request, reply));
            case 19:
                Map<String, Integer> perClient = new LinkedHashMap<>();
                for (ActiveCall call : activeCalls(login)) {
                    perClient.merge(call.client, 1, Integer::sum);
                }
                reply.add(4162, activeCalls(login).size());
                perClient.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(10).forEach(e -> reply
                        .add(4114, e.getKey()).add(4178, TYPE_NAMES[accounts.get(e.getKey()).type]).add(4132, e.getValue())
                        .add(4129, 1));
                return List.of(reply);
            case 18:
                List<ActiveCall> all = activeCalls(login);
                reply.add(4162, all.size());
                return List.of(page(reply, all, request, (c, r) -> r.add(4136, all.indexOf(c) + 1).add(4130, c.client)
                        .add(4131, accounts.get(c.client).parent).add(4165, c.dialed).add(4155, duration(c))));
            case 56:
                List<ActiveCall> own = new ArrayList<>();
                for (ActiveCall call : activeCalls(login)) {
                    if (call.client.equals(request.get(4114))) {
                        own.add(call);
                    }
                }
                return List.of(page(reply, own, request, (c, r) -> r.add(4136, own.indexOf(c) + 1).add(4130, c.client)
                        .add(4165, c.dialed).add(4155, duration(c))));
            default:
                return List.of(new Packet(6));
        }
    }

    /** Type 24 adds one PIN, type 25 a batch of PINs made from a prefix, a count and a digit length. */
    private Packet addPins(Account login, Packet request, Packet reply) {
        String parent = request.get(4104, "");
        if (!inTree(login, parent)) {
            return reply.add(4124, "Parent account " + parent + " not found");
        }
        try {
            if (request.type == 24) {
                String no = request.get(4100);
                if (taken(no)) {
                    return reply.add(4124, "PIN " + no + " is already taken");
                }
                addPin(no, request.get(4101), parent, "", Double.parseDouble(request.get(4102)), 0);
                return reply.add(4100, no).add(4101, request.get(4101)).add(4123, "PIN added");
            }
            String prefix = request.get(4110, "");
            int count = Integer.parseInt(request.get(4111));
            int suffix = Integer.parseInt(request.get(4112)) - prefix.length();
            double balance = Double.parseDouble(request.get(4113));
            if (suffix < 1 || count < 1) {
                return reply.add(4124, "The PIN length must exceed the prefix, and the count must be positive");
            }
            for (int i = 0; i < count; i++) {
                String no;
                do {
                    no = prefix + digits(suffix);
                } while (taken(no));
                String password = digits(6);
                addPin(no, password, parent, request.get(4109, ""), balance, 0);
                reply.add(4100, no).add(4101, password);
            }
            return reply.add(4123, count + " PINs added");
        } catch (RuntimeException e) {
            return reply.add(4124, "Invalid number");
        }
    }

    /** Type 4: a reseller, or an agent when 4184 is "1" (with its commission). */
    private Packet addReseller(Account login, Packet request, Packet reply) {
        String id = request.get(4114, "");
        String parent = request.get(4104, "");
        if (taken(id)) {
            return reply.add(4124, "Client ID " + id + " is already taken");
        }
        if (!inTree(login, parent)) {
            return reply.add(4124, "Parent account " + parent + " not found");
        }
        Account a = new Account();
        a.id = id;
        a.password = request.get(4115, "");
        a.parent = parent;
        a.type = 4;
        a.commission = request.get(4185, "0");
        try {
            a.balance = Double.parseDouble(request.get(4116));
        } catch (RuntimeException e) {
            return reply.add(4124, "Invalid balance");
        }
        a.flags.addAll(accounts.get(parent).flags);
        accounts.put(id, a);
        return reply.add(4100, id).add(4101, a.password).add(4123, "1".equals(request.get(4184)) ? "Agent added" : "Reseller added");
    }

    /**
     * Types 21 (PINs) and 23 (clients): rows of id, recharge, credit and description, each closed by
     * 4129. The recharged amounts are taken from the logged-in account's balance.
     */
    private Packet recharge(Account login, Packet request, Packet reply, boolean forPins) {
        List<String[]> rows = new ArrayList<>();
        String[] row = {"", "0", "0", ""};
        for (int i = 0; i < request.tags.size(); i++) {
            String value = new String(request.values.get(i), StandardCharsets.ISO_8859_1);
            switch (request.tags.get(i)) {
                case 4100: row[0] = value; break;
                case 4097: row[1] = value; break;
                case 4098: row[2] = value; break;
                case 4128: row[3] = value; break;
                case 4129:
                    rows.add(row);
                    row = new String[] {"", "0", "0", ""};
                    break;
                default:
                    break;
            }
        }
        double[][] amounts = new double[rows.size()][2];
        for (int i = 0; i < rows.size(); i++) {
            String id = rows.get(i)[0];
            if (forPins ? !ownPin(login, id) : !isClient(login, id)) {
                return reply.add(4124, id + " not found");
            }
            try {
                amounts[i][0] = Double.parseDouble(rows.get(i)[1]);
                amounts[i][1] = Double.parseDouble(rows.get(i)[2]);
            } catch (NumberFormatException e) {
                return reply.add(4124, "Invalid amount for " + id);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            String id = rows.get(i)[0];
            if (forPins) {
                pins.get(id).balance += amounts[i][0];
                pins.get(id).credit += amounts[i][1];
            } else {
                accounts.get(id).balance += amounts[i][0];
                accounts.get(id).credit += amounts[i][1];
            }
            login.balance -= amounts[i][0];
            if (amounts[i][0] != 0) {
                addPayment(id, "Recharge", amounts[i][0], rows.get(i)[3], login.id);
            }
            if (amounts[i][1] != 0) {
                addPayment(id, "Credit", amounts[i][1], rows.get(i)[3], login.id);
            }
        }
        return reply.add(4123, "Recharge successful");
    }

    /** Type 22: the clients under an account, by action 4194 (1 search, 2 level up, 3 an account's clients). */
    private Packet clients(Account login, Packet request, Packet reply) {
        String id = request.get(4127, "");
        String type = request.get(4161, "-1");
        String action = request.get(4194, "3");
        String shown = inTree(login, id) ? id : login.id;
        boolean search = action.equals("1") && !id.isEmpty();
        if (action.equals("1")) {
            shown = login.id;
        } else if (action.equals("2") && !shown.equals(login.id)) {
            shown = accounts.get(shown).parent;
        }
        List<Account> found = new ArrayList<>();
        for (Account a : accounts.values()) {
            boolean match = search ? isClient(login, a.id) && a.id.contains(id) : shown.equals(a.parent);
            if (match && (type.equals("-1") || type.equals(String.valueOf(a.type)))) {
                found.add(a);
            }
        }
        reply.add(4127, shown);
        return page(reply, found, request, (a, r) -> r.add(4114, a.id).add(4161, TYPE_NAMES[a.type])
                .add(4185, a.commission).add(4168, money(a.balance)).add(4169, money(a.credit)));
    }

    /** Type 34: a PIN's password (encoded with the session key) and number are replaced. */
    private Packet changePin(Account login, byte[] key, Packet request, Packet reply) {
        String no = request.get(4122, "");
        String newNo = request.get(4126, "");
        if (!ownPin(login, no)) {
            return reply.add(4124, "PIN " + no + " not found");
        }
        if (!newNo.equals(no) && taken(newNo)) {
            return reply.add(4124, "PIN " + newNo + " is already taken");
        }
        Pin pin = pins.remove(no);
        pin.no = newNo;
        pin.password = decode(key, request.raw(4101));
        pins.put(newNo, pin);
        return reply.add(4123, "PIN changed");
    }

    /** Type 32: a client's password (encoded with the session key) and id are replaced. */
    private Packet changeClient(Account login, byte[] key, Packet request, Packet reply) {
        String id = request.get(4099, "");
        String newId = request.get(4127, "");
        if (!isClient(login, id)) {
            return reply.add(4124, "Client " + id + " not found");
        }
        if (!newId.equals(id) && taken(newId)) {
            return reply.add(4124, "Client ID " + newId + " is already taken");
        }
        Account a = accounts.remove(id);
        a.id = newId;
        a.password = decode(key, request.raw(4115));
        accounts.put(newId, a);
        for (Account child : accounts.values()) {
            child.parent = id.equals(child.parent) ? newId : child.parent;
        }
        for (Pin pin : pins.values()) {
            pin.parent = id.equals(pin.parent) ? newId : pin.parent;
        }
        return reply.add(4123, "Client changed");
    }

    /** Type 79: the countries, a page at a time (none for an unknown client); 4129 marks the last page. */
    private Packet countries(Account login, Packet request, Packet reply) {
        String client = request.get(4114, "");
        boolean known = client.equals(login.id) || isClient(login, client);
        List<Country> served = new ArrayList<>();
        for (Country c : countries) {
            if (known) {
                served.add(c);
            }
        }
        reply.add(4114, client);
        return listPage(reply, served, request, (c, r) -> r.add(4180, c.name).add(4179, c.code));
    }

    /** Type 80: a country's operators, with the currencies of the top-up amount and of its cost. */
    private Packet operators(Packet request, Packet reply) {
        List<Operator> found = new ArrayList<>();
        for (Operator o : operators) {
            if (o.country.equals(request.get(4179))) {
                found.add(o);
            }
        }
        reply.add(4179, request.get(4179)).add(4114, request.get(4114));
        if (!found.isEmpty()) {
            reply.add(4174, found.get(0).topUpCurrency).add(4175, found.get(0).costCurrency);
        }
        return listPage(reply, found, request, (o, r) -> r.add(4182, o.name).add(4183, o.code));
    }

    /** Type 8: the cost (amount times the operator's rate) is taken from the client's balance. */
    private Packet topUp(Account login, Packet request, Packet reply) {
        String client = request.get(4114, "");
        Operator operator = operator(request.get(4183));
        if (!client.equals(login.id) && !isClient(login, client) || operator == null) {
            return reply.add(4124, "Top-up refused: unknown client or operator");
        }
        double amount;
        try {
            amount = Double.parseDouble(request.get(4157));
        } catch (RuntimeException e) {
            return reply.add(4124, "Top-up refused: invalid amount");
        }
        Account payer = accounts.get(client);
        double cost = amount * operator.rate;
        if (payer.balance < cost) {
            return reply.add(4124, "Top-up refused: insufficient balance (" + money(payer.balance) + " "
                    + operator.costCurrency + ", cost " + money(cost) + ")");
        }
        payer.balance -= cost;
        TopUp t = new TopUp();
        t.mobile = request.get(4156, "");
        t.amount = amount;
        t.client = client;
        t.status = "Successful";
        t.time = System.currentTimeMillis();
        t.sale = cost;
        t.cost = amount * operator.buyRate;
        topUps.add(t);
        return reply.add(4123, "Top-up request accepted: " + money(amount) + " " + operator.topUpCurrency + " to " + t.mobile);
    }

    /** Type 2: minutes, ASR and ACD of the calls in the span, in all and per client or per region. */
    private Packet monitoring(Account login, Packet request, Packet reply) {
        String span = request.get(4107, "1");
        long minutes = span.equals("3") ? 7 * 1440 : span.equals("2") ? 1440 : Long.parseLong(request.get(4150, "0"));
        boolean byClient = request.get(4108, "1").equals("1");
        Map<String, List<Call>> groups = new LinkedHashMap<>();
        List<Call> inSpan = new ArrayList<>();
        for (Call call : calls) {
            if (isClient(login, call.client) && call.started >= System.currentTimeMillis() - minutes * 60000) {
                inSpan.add(call);
                groups.computeIfAbsent(byClient ? call.client : call.region, g -> new ArrayList<>()).add(call);
            }
        }
        double[] total = callFigures(inSpan);
        reply.add(4150, money(total[0])).add(4148, money(total[1])).add(4149, money(total[2]));
        List<String> names = new ArrayList<>(groups.keySet());
        return page(reply, names, request, (name, r) -> {
            double[] figures = callFigures(groups.get(name));
            r.add(byClient ? 4151 : 4152, name).add(4153, money(figures[1])).add(4154, money(figures[2]))
                    .add(4155, money(figures[0]));
        });
    }

    /** Total minutes, ASR (answered calls in percent) and ACD (minutes per answered call). */
    private static double[] callFigures(List<Call> calls) {
        double minutes = 0;
        int answered = 0;
        for (Call call : calls) {
            minutes += call.seconds / 60.0;
            answered += call.seconds > 0 ? 1 : 0;
        }
        return new double[] {minutes, calls.isEmpty() ? 0 : 100.0 * answered / calls.size(),
                answered == 0 ? 0 : minutes / answered};
    }

    /** Type 16: voice and top-up profit (sale less cost) in the span; a prepaid account sees its sales. */
    private Packet profit(Account login, Packet request, Packet reply) {
        String span = request.get(4107, "1");
        long since = System.currentTimeMillis() - (span.equals("3") ? 7 * 1440 : span.equals("2") ? 1440 : 720) * 60000L;
        double voiceSale = 0, voiceProfit = 0, topUpSale = 0, topUpProfit = 0;
        for (Call call : calls) {
            if (isClient(login, call.client) && call.started >= since) {
                voiceSale += call.sale;
                voiceProfit += call.sale - call.cost;
            }
        }
        for (TopUp t : topUps) {
            if ((login.id.equals(t.client) || isClient(login, t.client)) && t.time >= since) {
                topUpSale += t.sale;
                topUpProfit += t.sale - t.cost;
            }
        }
        if (login.prepaid) {
            reply.add(4145, money(voiceSale + topUpSale));
        } else {
            reply.add(4144, money(voiceProfit)).add(4145, money(topUpProfit));
        }
        return reply.add(4146, money(voiceProfit + topUpProfit));
    }

    /** A page of a list (4121 is its index) with the page count in 4189; each record ends with 4129. */
    private static <T> Packet page(Packet reply, List<T> items, Packet request, RecordWriter<T> writer) {
        int index = Integer.parseInt(request.get(4121, "0"));
        for (T item : items.subList(Math.min(items.size(), index * PAGE_SIZE), Math.min(items.size(), (index + 1) * PAGE_SIZE))) {
            writer.write(item, reply);
            reply.add(4129, 1);
        }
        return reply.add(4189, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** A page of a list that the client gathers page by page (4136): the next page, or 4129 on the last. */
    private static <T> Packet listPage(Packet reply, List<T> items, Packet request, RecordWriter<T> writer) {
        int index = Integer.parseInt(request.get(4136, "0"));
        int end = Math.min(items.size(), (index + 1) * PAGE_SIZE);
        for (T item : items.subList(Math.min(end, index * PAGE_SIZE), end)) {
            writer.write(item, reply);
        }
        return end < items.size() ? reply.add(4136, index + 1) : reply.add(4129, 1);
    }

    interface RecordWriter<T> {
        void write(T item, Packet reply);
    }

    private List<ActiveCall> activeCalls(Account login) {
        List<ActiveCall> found = new ArrayList<>();
        for (ActiveCall call : activeCalls) {
            if (isClient(login, call.client)) {
                found.add(call);
            }
        }
        return found;
    }

    private static String duration(ActiveCall call) {
        long seconds = (System.currentTimeMillis() - call.started) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private Operator operator(String code) {
        return operators.stream().filter(o -> o.code.equals(code)).findFirst().orElse(null);
    }

    /** The account itself or one below it. */
    private boolean inTree(Account login, String id) {
        for (Account a = accounts.get(id); a != null; a = a.parent == null ? null : accounts.get(a.parent)) {
            if (a == login) {
                return true;
            }
        }
        return false;
    }

    /** An account below the logged-in one. */
    private boolean isClient(Account login, String id) {
        return !login.id.equals(id) && inTree(login, id);
    }

    private boolean ownPin(Account login, String no) {
        return pins.containsKey(no) && login.id.equals(pins.get(no).parent);
    }

    private boolean taken(String id) {
        return id == null || id.isEmpty() || accounts.containsKey(id) || pins.containsKey(id);
    }

    private void addPin(String no, String password, String parent, String batch, double balance, double credit) {
        Pin pin = new Pin();
        pin.no = no;
        pin.password = password;
        pin.parent = parent;
        pin.batch = batch;
        pin.balance = balance;
        pin.credit = credit;
        pins.put(no, pin);
    }

    private void addPayment(String client, String type, double amount, String description, String addedBy) {
        Payment p = new Payment();
        p.client = client;
        p.type = type;
        p.amount = amount;
        p.description = description;
        p.addedBy = addedBy;
        payments.add(p);
    }

    private String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * The client's password cipher (shared/protocol.md §3): byte 71 holds 239 - 3 x length, the text
     * starts at (byte 71 + length + 2) mod 20, each char XORed with the key read backwards from 70.
     */
    static String decode(byte[] key, byte[] cipher) {
        if (cipher.length < 72) {
            return null;
        }
        int marker = cipher[71] & 0xFF;
        int length = (239 - marker) / 3;
        int offset = (marker + length + 2) % 20;
        if (length < 0 || offset + length > 71) {
            return null;
        }
        byte[] text = new byte[length];
        for (int j = 0; j < length; j++) {
            text[j] = (byte) (key[70 - j] ^ cipher[offset + j]);
        }
        return new String(text, StandardCharsets.ISO_8859_1);
    }

    /** The inverse of decode, as the client expects the password of type 11. */
    byte[] encode(byte[] key, String password) {
        byte[] cipher = new byte[72];
        random.nextBytes(cipher);
        int length = password.length();
        cipher[71] = (byte) (239 - 3 * length);
        int offset = ((239 - 3 * length) + length + 2) % 20;
        for (int j = 0; j < length; j++) {
            cipher[offset + j] = (byte) (key[70 - j] ^ password.charAt(j));
        }
        return cipher;
    }
}
