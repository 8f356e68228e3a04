/*
 * Stand-in for the server's unique gifts and their on-chain market (part of the messaging-server
 * stand-in, registered by StandInServer), from server.json "gifts" ("items": slug, title, num,
 * owner user id, address (an NFT of "wallet"."nfts" when the gift is on the chain), model and
 * pattern with their rarity in per mille, "price" in nanograms while listed on-chain, or
 * "stars_price" for a Stars lot; "fee_bps", the platform's commission; "nano_per_star", what a
 * Star costs in nanograms when a Stars lot is paid from the wallet; "action_fee", the value a
 * listing, repricing or unlisting message carries; "stars", users' Stars balances). The
 * app_config's ton_stargift_resale_amount_min/max bound prices and offers.
 * payments.getSavedStarGifts answers a user's gifts, payments.getResaleStarGifts the listed ones,
 * payments.getUniqueStarGift one gift, payments.getStarsStatus the signed-in user's Stars.
 * The sale requests prepare a message to the gift's address for the wallet to sign, naming the
 * action in its body (op and a value): buyStarGiftOnchain for a listed gift (its price, 400
 * STARGIFT_ONCHAIN_PRICE_CHANGED when the expected amount differs, SELF_PURCHASE for the own one,
 * NOT_FOR_SALE when unlisted) or a Stars lot (the Stars price in grams; an expected amount of 0
 * asks for the quote); updateStarGiftOnchainPrice lists or reprices the own gift (NOT_OWNER,
 * PRICE_INVALID out of range), cancelStarGiftOnchainSale unlists it (SALE_INACTIVE when not
 * listed); sendStarGiftOnchainOffer offers grams for someone's gift for 6 to 72 hours, the grams
 * being the message's value. When StandInWallet's sendTransfer carries such a message to the
 * gift's address, the action happens: a purchase moves the gift (and its NFT) to the buyer and
 * pays the seller the price less the commission (or, for a Stars lot, the Stars), a listing sets
 * the price, an unlisting clears it, an offer is recorded with the grams held at the gift's
 * address until it runs out. Each such transfer (and the seller's payout) carries the action and
 * the gift as it was, for the wallet's history. A Stars lot's buyer is also sent the gift's service
 * message (messageActionStarGiftUnique, the gift as it now is) in the chat with the seller.
 */
package org.telegram.tgnet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class StandInGifts {

    static final int OP_BUY = 0x62757920;
    static final int OP_BUY_STARS = 0x73746172;
    static final int OP_PRICE = 0x70726963;
    static final int OP_CANCEL = 0x63616e63;
    static final int OP_OFFER = 0x6f666672;

    static class Gift {
        String slug, title, address, model, pattern;
        int num, modelRarity, patternRarity;
        long owner, price, starsPrice;
    }

    static class Offer {
        String slug;
        long buyer, amount, randomId;
        int expires;
    }

    private final StandInServer server;
    final ArrayList<Gift> gifts = new ArrayList<>();
    final ArrayList<Offer> offers = new ArrayList<>();
    final HashMap<Long, Long> stars = new HashMap<>();
    private int feeBps;
    private long nanoPerStar, actionFee, min, max;

    private StandInGifts(StandInServer server) {
        this.server = server;
    }

    public static void register(StandInServer server, JSONObject root) throws Exception {
        JSONObject data = root.optJSONObject("gifts");
        if (data == null || server.wallet == null) {
            return;
        }
        StandInGifts g = new StandInGifts(server);
        g.feeBps = data.getInt("fee_bps");
        g.nanoPerStar = data.getLong("nano_per_star");
        g.actionFee = data.getLong("action_fee");
        JSONObject config = root.getJSONObject("app_config");
        g.min = config.optLong("ton_stargift_resale_amount_min", 10_000_000L);
        g.max = config.optLong("ton_stargift_resale_amount_max", Long.MAX_VALUE);
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            Gift gift = new Gift();
            gift.slug = o.getString("slug");
            gift.title = o.getString("title");
            gift.num = o.getInt("num");
            gift.owner = o.getLong("owner");
            gift.address = o.getString("address");
            gift.model = o.getString("model");
            gift.modelRarity = o.getInt("model_rarity");
            gift.pattern = o.getString("pattern");
            gift.patternRarity = o.getInt("pattern_rarity");
            gift.price = o.optLong("price");
            gift.starsPrice = o.optLong("stars_price");
            g.gifts.add(gift);
        }
        JSONArray balances = data.getJSONArray("stars");
        for (int i = 0; i < balances.length(); i++) {
            g.stars.put(balances.getJSONObject(i).getLong("user"), balances.getJSONObject(i).getLong("balance"));
        }
        server.wallet.gifts = g;
        server.handlers.put(TL_stars.getSavedStarGifts.constructor, g::getSavedStarGifts);
        server.handlers.put(TL_stars.getResaleStarGifts.constructor, g::getResaleStarGifts);
        server.handlers.put(TL_stars.getUniqueStarGift.constructor, g::getUniqueStarGift);
        server.handlers.put(TL_stars.getStarsStatus.constructor, g::getStarsStatus);
        server.handlers.put(TL_stars.buyStarGiftOnchain.constructor, g::buy);
        server.handlers.put(TL_stars.updateStarGiftOnchainPrice.constructor, g::updatePrice);
        server.handlers.put(TL_stars.cancelStarGiftOnchainSale.constructor, g::cancel);
        server.handlers.put(TL_stars.sendStarGiftOnchainOffer.constructor, g::sendOffer);
    }

    private Gift gift(String slug) {
        for (Gift gift : gifts) {
            if (gift.slug.equals(slug)) {
                return gift;
            }
        }
        throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_ITEM_NOT_FOUND");
    }

    private StandInWallet.Account accountOf(long userId) {
        for (StandInWallet.Account account : server.wallet.accounts) {
            if (account.userId == userId) {
                return account;
            }
        }
        return null;
    }

    private TL_stars.TL_starGiftUnique toTL(Gift gift) {
        TL_stars.TL_starGiftUnique tl = new TL_stars.TL_starGiftUnique();
        tl.id = gift.num;
        tl.title = gift.title;
        tl.slug = gift.slug;
        tl.num = gift.num;
        tl.owner_id = gift.owner;
        StandInWallet.Account owner = accountOf(gift.owner);
        tl.owner_address = owner != null ? owner.address : null;
        tl.gift_address = gift.address;
        tl.onchain_sale = gift.price > 0;
        TL_stars.starGiftAttributeModel model = new TL_stars.starGiftAttributeModel();
        model.name = gift.model;
        model.rarity = gift.modelRarity;
        tl.attributes.add(model);
        TL_stars.starGiftAttributePattern pattern = new TL_stars.starGiftAttributePattern();
        pattern.name = gift.pattern;
        pattern.rarity = gift.patternRarity;
        tl.attributes.add(pattern);
        // the commission is given for every gift, so a first listing shows what the seller receives
        tl.flags |= 0x100000;
        tl.fee_bps = feeBps;
        if (gift.price > 0 || gift.starsPrice > 0) {
            tl.resell_amount = new ArrayList<>();
            if (gift.price > 0) {
                tl.resell_amount.add(new TL_stars.TL_starsTonAmount(gift.price));
            } else {
                TL_stars.TL_starsAmount amount = new TL_stars.TL_starsAmount();
                amount.amount = gift.starsPrice;
                tl.resell_amount.add(amount);
            }
        }
        return tl;
    }

    private long peerId(TLRPC.InputPeer peer) {
        if (peer instanceof TLRPC.TL_inputPeerSelf) {
            return server.selfId;
        } else if (peer instanceof TLRPC.TL_inputPeerUser) {
            return ((TLRPC.TL_inputPeerUser) peer).user_id;
        }
        throw new StandInServer.Error(400, "PEER_ID_INVALID");
    }

    private TL_stars.TL_payments_savedStarGifts list(long owner, boolean listed) {
        TL_stars.TL_payments_savedStarGifts answer = new TL_stars.TL_payments_savedStarGifts();
        for (Gift gift : gifts) {
            if (listed ? gift.price > 0 || gift.starsPrice > 0 : gift.owner == owner) {
                answer.gifts.add(toTL(gift));
                TLRPC.User user = server.users.get(gift.owner);
                if (user != null && !answer.users.contains(user)) {
                    answer.users.add(user);
                }
            }
        }
        return answer;
    }

    private TLObject getSavedStarGifts(InputSerializedData stream) {
        TL_stars.getSavedStarGifts req = new TL_stars.getSavedStarGifts();
        req.readParams(stream, true);
        return list(peerId(req.peer), false);
    }

    private TLObject getResaleStarGifts(InputSerializedData stream) {
        TL_stars.getResaleStarGifts req = new TL_stars.getResaleStarGifts();
        req.readParams(stream, true);
        return list(0, true);
    }

    private TLObject getUniqueStarGift(InputSerializedData stream) {
        TL_stars.getUniqueStarGift req = new TL_stars.getUniqueStarGift();
        req.readParams(stream, true);
        Gift gift = gift(req.slug);
        TL_stars.TL_payments_uniqueStarGift answer = new TL_stars.TL_payments_uniqueStarGift();
        answer.gift = toTL(gift);
        if (server.users.containsKey(gift.owner)) {
            answer.users.add(server.users.get(gift.owner));
        }
        return answer;
    }

    private TLObject getStarsStatus(InputSerializedData stream) {
        TL_stars.getStarsStatus req = new TL_stars.getStarsStatus();
        req.readParams(stream, true);
        TL_stars.TL_payments_starsStatus answer = new TL_stars.TL_payments_starsStatus();
        TL_stars.TL_starsAmount balance = new TL_stars.TL_starsAmount();
        balance.amount = stars.getOrDefault(peerId(req.peer), 0L);
        answer.balance = balance;
        return answer;
    }

    private TL_stars.TL_payments_starGiftOnchainSalePayload payload(Gift gift, long amount, int op, long value) {
        TL_stars.TL_payments_starGiftOnchainSalePayload payload = new TL_stars.TL_payments_starGiftOnchainSalePayload();
        payload.nft_address = gift.address;
        payload.amount = amount;
        payload.payload = ByteBuffer.allocate(12).putInt(op).putLong(value).array();
        return payload;
    }

    private long starsQuote(Gift gift) {
        return gift.starsPrice * nanoPerStar;
    }

    private TLObject buy(InputSerializedData stream) {
        TL_stars.buyStarGiftOnchain req = new TL_stars.buyStarGiftOnchain();
        req.readParams(stream, true);
        Gift gift = gift(req.slug);
        if (gift.owner == server.selfId) {
            throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_SELF_PURCHASE");
        }
        if (gift.price > 0) {
            if (req.expected_amount != gift.price) {
                throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_PRICE_CHANGED");
            }
            return payload(gift, gift.price, OP_BUY, gift.price);
        } else if (gift.starsPrice > 0) {
            if (req.expected_amount != 0 && req.expected_amount != starsQuote(gift)) {
                throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_PRICE_CHANGED");
            }
            return payload(gift, starsQuote(gift), OP_BUY_STARS, gift.starsPrice);
        }
        throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_NOT_FOR_SALE");
    }

    private Gift owned(String slug) {
        Gift gift = gift(slug);
        if (gift.owner != server.selfId) {
            throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_NOT_OWNER");
        }
        return gift;
    }

    private TLObject updatePrice(InputSerializedData stream) {
        TL_stars.updateStarGiftOnchainPrice req = new TL_stars.updateStarGiftOnchainPrice();
        req.readParams(stream, true);
        Gift gift = owned(req.slug);
        if (req.amount < min || req.amount > max) {
            throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_PRICE_INVALID");
        }
        return payload(gift, actionFee, OP_PRICE, req.amount);
    }

    private TLObject cancel(InputSerializedData stream) {
        TL_stars.cancelStarGiftOnchainSale req = new TL_stars.cancelStarGiftOnchainSale();
        req.readParams(stream, true);
        Gift gift = owned(req.slug);
        if (gift.price <= 0) {
            throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_SALE_INACTIVE");
        }
        return payload(gift, actionFee, OP_CANCEL, 0);
    }

    private TLObject sendOffer(InputSerializedData stream) {
        TL_stars.sendStarGiftOnchainOffer req = new TL_stars.sendStarGiftOnchainOffer();
        req.readParams(stream, true);
        Gift gift = gift(req.slug);
        if (gift.owner == server.selfId) {
            throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_SELF_PURCHASE");
        }
        if (req.amount < min || req.amount > max || req.duration < 6 * 3600 || req.duration > 72 * 3600) {
            throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_PRICE_INVALID");
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        for (Offer offer : offers) {
            if (offer.slug.equals(gift.slug) && offer.buyer == server.selfId && offer.expires > now && offer.randomId != (req.random_id & 0xffffffffL)) {
                throw new StandInServer.Error(400, "STARGIFT_ONCHAIN_OFFER_ALREADY_ACTIVE");
            }
        }
        return payload(gift, req.amount, OP_OFFER, ((long) req.duration << 32) | (req.random_id & 0xffffffffL));
    }

    /**
     * A transfer StandInWallet carried out: a sale action's message reaching a gift's address. The
     * updates that tell the buyer of a Stars lot's gift, or null.
     */
    TLRPC.TL_updates received(StandInWallet.Account from, StandInWallet.Transfer transfer) {
        Gift gift = null;
        for (Gift g : gifts) {
            if (g.address.equals(StandInWallet.rawAddress(transfer.to))) {
                gift = g;
            }
        }
        if (gift == null || transfer.body == null || transfer.body.length < 12) {
            return null;
        }
        ByteBuffer body = ByteBuffer.wrap(transfer.body);
        int op = body.getInt();
        long value = body.getLong();
        transfer.gift = toTL(gift);
        if (op == OP_BUY && gift.price > 0 && transfer.amount >= gift.price) {
            transfer.giftAction = new TL_wallet.walletOnchainGiftActionBuy();
            StandInWallet.Account seller = accountOf(gift.owner);
            if (seller != null) {
                pay(gift, seller, gift.price - gift.price / 10000 * feeBps, transfer.date).giftAction = transfer.giftAction;
            }
            moveTo(gift, from);
        } else if (op == OP_BUY_STARS && gift.starsPrice > 0 && transfer.amount >= starsQuote(gift)) {
            transfer.giftAction = new TL_wallet.walletOnchainGiftActionBuy();
            long seller = gift.owner;
            stars.put(seller, stars.getOrDefault(seller, 0L) + gift.starsPrice);
            moveTo(gift, from);
            TLRPC.TL_messageActionStarGiftUnique action = new TLRPC.TL_messageActionStarGiftUnique();
            action.gift = toTL(gift);
            return server.storeService(seller, seller, action);
        } else if (gift.owner == from.userId && op == OP_PRICE && value >= min && value <= max) {
            TL_wallet.walletOnchainGiftActionChangePrice action = new TL_wallet.walletOnchainGiftActionChangePrice();
            action.flags = gift.price > 0 ? 1 : 0;
            action.old_price = gift.price;
            action.new_price = value;
            transfer.giftAction = action;
            gift.price = value;
            gift.starsPrice = 0;
        } else if (gift.owner == from.userId && op == OP_CANCEL) {
            transfer.giftAction = new TL_wallet.walletOnchainGiftActionDelist();
            gift.price = 0;
        } else if (op == OP_OFFER) {
            TL_wallet.walletOnchainGiftActionOfferCreate action = new TL_wallet.walletOnchainGiftActionOfferCreate();
            action.amount = action.price = transfer.amount;
            action.expires_at = transfer.date + (int) (value >>> 32);
            StandInWallet.Account owner = accountOf(gift.owner);
            action.counterparty_address = owner != null ? owner.address : "";
            transfer.giftAction = action;
            Offer offer = new Offer();
            offer.slug = gift.slug;
            offer.buyer = from.userId;
            offer.amount = transfer.amount;
            offer.expires = transfer.date + (int) (value >>> 32);
            offer.randomId = value & 0xffffffffL;
            offers.add(offer);
            System.out.println("gifts stand-in: offer of " + offer.amount + " nanograms for " + gift.slug + " from user " + offer.buyer + " until " + offer.expires);
        }
        return null;
    }

    private void moveTo(Gift gift, StandInWallet.Account buyer) {
        gift.owner = buyer.userId;
        gift.price = 0;
        gift.starsPrice = 0;
        for (JSONObject nft : server.wallet.nfts) {
            if (gift.address.equals(nft.optString("address"))) {
                try {
                    nft.put("owner", buyer.address);
                } catch (Exception e) {
                    throw new StandInServer.Error(500, "INTERNAL");
                }
            }
        }
    }

    /** The gift's contract pays out of what it holds. */
    private StandInWallet.Transfer pay(Gift gift, StandInWallet.Account to, long amount, int date) {
        for (StandInWallet.Account account : server.wallet.accounts) {
            if (account.address.equals(gift.address)) {
                account.balance -= amount;
            }
        }
        to.balance += amount;
        StandInWallet.Transfer payout = new StandInWallet.Transfer();
        payout.id = "t" + (server.wallet.transfers.size() + 1);
        payout.from = gift.address;
        payout.to = to.address;
        payout.amount = amount;
        payout.date = date;
        payout.gift = toTL(gift);
        server.wallet.transfers.add(payout);
        return payout;
    }
}
