package standin;

import com.google.gson.JsonArray;

import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the payment service (app.payhost.example: WeChat Pay and Alipay): 47 (WeChat) and
 * 48 (Alipay) open a trade for the current book and answer its number and the text of its QR code;
 * 9 (WeChat) and 12 (Alipay) answer a trade's state. No one can pay here: a trade stays unpaid until
 * a test calls markPaid, which also activates its book (server.paidBooks, book information index 33).
 */
public final class Payments {
    private static final class Trade {
        final int bookId;
        final int funcid;
        volatile boolean paid;

        Trade(int bookId, int funcid) {
            this.bookId = bookId;
            this.funcid = funcid;
        }
    }

    private static final Map<ContentServer, Map<String, Trade>> TRADES = new WeakHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Payments() {
    }

    static void register(ContentServer server) {
        Map<String, Trade> trades = new ConcurrentHashMap<>();
        synchronized (TRADES) {
            TRADES.put(server, trades);
        }
        for (int funcid : new int[]{47, 48}) {
            server.on(funcid, call -> {
                int bookId = call.getInt("bookid");
                if (Books.book(server, bookId) == null) throw new ContentServer.Failure("请先选择课本。");
                double price;
                try {
                    price = Double.parseDouble(call.get("saleprice"));
                } catch (NumberFormatException e) {
                    price = 0;
                }
                if (price <= 0) throw new ContentServer.Failure("价格不对。");
                String tradeNo = (funcid == 47 ? "WX" : "ALI") + System.currentTimeMillis() + (100000 + RANDOM.nextInt(900000));
                trades.put(tradeNo, new Trade(bookId, funcid));
                JsonArray reply = new JsonArray();
                reply.add(0);
                reply.add("success");
                reply.add(tradeNo);
                reply.add(String.format("https://pay.service.example/%s/%s?book=%d&fee=%.2f",
                        funcid == 47 ? "wxpay" : "alipay", tradeNo, bookId, price));
                return reply;
            });
        }
        for (int funcid : new int[]{9, 12}) {
            server.on(funcid, call -> {
                Trade trade = trades.get(call.get("tradeno"));
                if (trade == null || trade.funcid != (funcid == 9 ? 47 : 48)) throw new ContentServer.Failure("没有找到这笔订单。");
                JsonArray reply = new JsonArray();
                reply.add(trade.paid ? (funcid == 9 ? "SUCCESS" : "TRADE_SUCCESS") : (funcid == 9 ? "NOTPAY" : "WAIT_BUYER_PAY"));
                reply.add(0);
                reply.add("");
                reply.add("");
                return reply;
            });
        }
    }

    /** What a test does in place of paying: marks the trade paid and activates its book. */
    public static void markPaid(ContentServer server, String tradeNo) {
        Trade trade;
        synchronized (TRADES) {
            trade = TRADES.get(server).get(tradeNo);
        }
        if (trade == null) throw new IllegalArgumentException("no trade " + tradeNo);
        trade.paid = true;
        server.paidBooks.add(trade.bookId);
    }
}
