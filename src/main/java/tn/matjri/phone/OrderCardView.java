/*
 * Builds one card view for an order from two JSON objects: the order itself and a settings object
 * that supplies the locale and timezone. A weighted main column holds the reference and entry
 * time, an optional status badge, the customer, the address, up to two item rows, an overflow
 * count, and attempt and deferral lines. A fixed-width side column holds the total, its unit, and
 * the Call and Edit buttons. Tapping the whole card and pressing Edit both run the edit callback.
 * Callers can reach the main column through information(), and can call enter() to animate the
 * card in.
 */
package tn.matjri.phone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderCardView extends LinearLayout {
    /**
     * Read from the settings key "locale", defaulting to "ar". It selects every visible string
     * through words().
     */
    private final String locale;
    /**
     * Computed once from the locale. It drives the layout direction of the card, its columns and
     * rows, and the gravity chosen in label().
     */
    private final boolean rtl;
    /**
     * Kept in a field so that information() can hand the main column back after construction.
     */
    private LinearLayout information;

    /**
     * Order fields are read with opt* calls, so a missing key falls back to an empty string, false
     * or 0 instead of throwing. The main column is added before the actions column, so it sits at
     * the start side: left in LTR and right in RTL.
     */
    OrderCardView(Context context, JSONObject order, JSONObject data, Runnable call, Runnable edit) {
        super(context);
        locale = data.optString("locale", "ar");
        rtl = QueueWords.rtl(locale);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setGravity(Gravity.TOP);
        setPadding(dp(8), dp(13), dp(8), dp(13));
        boolean lead = order.optBoolean("lead");
        boolean deferred = order.optBoolean("reminder");
        // Leads get one tint and every other order gets a second one, including reminder-only
        // orders.
        int statusColor = lead ? 0xffae5d13 : 0xff266bc4;
        // Only leads and reminders get a tinted fill. The status colour is mixed into the surface
        // at 12% at night and 3.5% by day; other orders keep the plain surface.
        GradientDrawable fill = AppTheme.shape(context, lead || deferred
                ? AppTheme.mix(AppTheme.surface(context), statusColor, AppTheme.night(context) ? 0.12f : 0.035f) : AppTheme.surface(context), 0);
        fill.setStroke(0, 0);
        GradientDrawable separator = new GradientDrawable();
        separator.setColor(AppTheme.border(context));
        // The second layer is a 1dp strip pinned to the bottom. It draws a hairline between
        // stacked cards, which works with the zero margins set below.
        LayerDrawable background = new LayerDrawable(new Drawable[]{fill, separator});
        background.setLayerHeight(1, dp(1));
        background.setLayerGravity(1, Gravity.BOTTOM);
        setBackground(background);
        LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLayout.setMargins(0, 0, 0, 0);
        setLayoutParams(cardLayout);
        // The tag keeps a lead and an order that share an id apart; id 42 gives
        // "order-card:lead:42" or "order-card:order:42".
        setTag("order-card:" + (order.optBoolean("lead") ? "lead:" : "order:") + order.optString("id"));
        setOnClickListener(view -> edit.run());
        setFocusable(true);
        // Uses the raw customer name, so an unnamed order reads "Edit order 17 · " with nothing
        // after the separator.
        setContentDescription(words("تعديل الطلب ", "Modifier la commande ", "Edit order ")
                + order.optString("reference") + " · " + order.optString("customerName"));

        information = column();
        information.setTag("order-card-main");
        addView(information, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setLayoutDirection(getLayoutDirection());
        TextView reference = label("#" + order.optString("reference"), 11, true, AppTheme.muted(context));
        reference.setSingleLine(true);
        header.addView(reference, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The visible time uses the compact form. The accessibility text below uses the full
        // format, in the same timezone, which defaults to Africa/Tunis.
        TextView orderTime = label(WorkOrderTime.compact(order.optString("createdAt"),
                data.optString("timezone", "Africa/Tunis")), 11, false, AppTheme.muted(context));
        // Forced LTR so digits and separators keep their order inside an RTL card.
        orderTime.setTextDirection(View.TEXT_DIRECTION_LTR);
        orderTime.setGravity(Gravity.START);
        orderTime.setTag("order-entered-at");
        orderTime.setContentDescription(words("دخول الطلب: ", "Entrée : ", "Order entered: ")
                + WorkOrderTime.format(order.optString("createdAt"), data.optString("timezone", "Africa/Tunis")));
        LinearLayout.LayoutParams timeLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeLayout.setMarginStart(0);
        header.addView(orderTime, timeLayout);
        information.addView(header);
        // If both flags are set, the lead wording wins.
        if (lead || deferred) {
            String badgeWords = lead ? words("سلة متروكة", "Panier abandonné", "Abandoned checkout")
                    : words("تذكير · مؤكد ومؤجل", "Rappel · Confirmée et reportée", "Reminder · Confirmed & deferred");
            // At night the ink is mixed 55% toward white so the badge text stays readable on the
            // dark surface.
            int ink = AppTheme.night(context) ? AppTheme.mix(statusColor, 0xffffffff, 0.55f) : statusColor;
            TextView stateBadge = label(badgeWords, 13, true, ink);
            stateBadge.setTag("order-state-badge");
            stateBadge.setPadding(dp(7), dp(4), dp(7), dp(4));
            stateBadge.setBackground(AppTheme.shape(context, AppTheme.mix(AppTheme.surface(context),
                    statusColor, 0.13f), 7));
            information.addView(stateBadge);
        }
        // An empty name is shown as a localized "No name" placeholder. The content description
        // above still uses the raw value.
        TextView customer = label(order.optString("customerName").isEmpty()
                ? words("دون اسم", "Sans nom", "No name") : order.optString("customerName"),
                20, true, AppTheme.ink(context));
        customer.setTag("order-customer-name");
        customer.setMaxLines(2);
        customer.setEllipsize(TextUtils.TruncateAt.END);
        information.addView(customer);
        // Governorate and address are combined: "Tunis" and "Rue X" give "Tunis · Rue X", a
        // governorate alone gives "Tunis", and when both are empty no address line is added.
        String address = order.optString("address").trim();
        String governorate = order.optString("governorate").trim();
        if (!governorate.isEmpty()) {
            address = address.isEmpty() ? governorate : governorate + " · " + address;
        }
        if (!address.isEmpty()) {
            TextView location = label(address, 14, false, AppTheme.ink(context));
            location.setTag("order-customer-address");
            information.addView(location);
        }
        JSONArray items = order.optJSONArray("items");
        if (items != null) {
            // Only the first two array slots are examined. A null entry is skipped but still uses
            // up a slot, so [null, A, B] shows only A.
            for (int index = 0; index < Math.min(2, items.length()); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                LinearLayout row = new LinearLayout(context);
                row.setLayoutDirection(getLayoutDirection());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLayout.topMargin = dp(4);
                information.addView(row, rowLayout);
                FrameLayout imageFrame = new FrameLayout(context);
                ImageView image = new ImageView(context);
                image.setTag("product-thumbnail");
                // A placeholder icon is drawn first; ProductThumbnail.bind is then given the
                // item's "image" value for this view.
                image.setImageDrawable(AppIcons.draw(context, "orders", AppTheme.muted(context)));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(AppTheme.shape(context, AppTheme.soft(context), 7));
                image.setClipToOutline(true);
                // Prefers "displayName" and falls back to "name".
                image.setContentDescription(item.optString("displayName", item.optString("name")));
                imageFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
                ProductThumbnail.bind(image, item.optString("image"));
                // Quantity comes from "units", then "quantity", then 1. For example {"quantity":3}
                // shows "×3".
                TextView quantity = label("×" + item.optInt("units", item.optInt("quantity", 1)),
                        10, true, AppTheme.ink(context));
                quantity.setPadding(dp(3), 0, dp(3), 0);
                quantity.setBackground(AppTheme.shape(context, AppTheme.soft(context), 5));
                FrameLayout.LayoutParams quantityLayout = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (rtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.BOTTOM);
                imageFrame.addView(quantity, quantityLayout);
                row.addView(imageFrame, new LinearLayout.LayoutParams(dp(36), dp(40)));
                LinearLayout text = column();
                LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                textLayout.setMarginStart(dp(6));
                row.addView(text, textLayout);
                String itemName = item.optString("displayName", item.optString("name"));
                String details = item.optString("details");
                TextView itemTitle = label(itemName, 12, false, AppTheme.ink(context));
                itemTitle.setMaxLines(2);
                itemTitle.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(itemTitle);
                if (!details.isEmpty()) {
                    TextView itemDetails = label(details, 11, false, AppTheme.muted(context));
                    itemDetails.setMaxLines(2);
                    itemDetails.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(itemDetails);
                }
                // Built from "name", not "displayName", so the spoken label can differ from the
                // visible title.
                row.setContentDescription(item.optString("name") + " · ×"
                        + item.optInt("units", item.optInt("quantity", 1)));
                row.setTooltipText(row.getContentDescription());
            }
        }
        // "itemCount" defaults to the array length. An itemCount of 5 adds "+3 items". Without an
        // items array, no overflow line appears even if itemCount is set.
        if (items != null && order.optInt("itemCount", items.length()) > 2) {
            information.addView(label("+" + (order.optInt("itemCount", items.length()) - 2)
                    + words(" منتجات", " articles", " items"), 11, false, AppTheme.muted(context)));
        }
        // Shown when attempts were counted or the status is ATTEMPT. The count suffix depends on
        // whether the key exists, not on its value: attemptCount 2 with no reason gives "Call
        // attempts · 2", and status ATTEMPT without the key gives just "Call attempts".
        if (order.optInt("attemptCount") > 0 || "ATTEMPT".equals(order.optString("status"))) {
            String reason = AttemptReason.label(order.optString("attemptReason"), locale);
            String count = order.has("attemptCount") ? " · " + order.optInt("attemptCount") : "";
            TextView attempts = label(words("محاولات الاتصال", "Tentatives d’appel", "Call attempts")
                    + count + (reason.isEmpty() ? "" : " · " + reason), 12, true, AppTheme.muted(context));
            attempts.setTag("order-attempt-summary");
            information.addView(attempts);
        }
        // Depends only on the status string, independently of the reminder flag used for the
        // badge.
        if ("DEFERRED".equals(order.optString("status"))) {
            TextView deferredDate = label(WorkOrderTime.deferred(order.optString("deliveryDate"), locale),
                    12, true, AppTheme.muted(context));
            deferredDate.setTag("order-deferred-date");
            information.addView(deferredDate);
        }

        LinearLayout actions = column();
        actions.setTag("order-card-actions");
        actions.setGravity(Gravity.CENTER_HORIZONTAL);
        // A fixed 109dp width keeps the totals and buttons of stacked cards aligned, whatever the
        // length of the main column.
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(dp(109), ViewGroup.LayoutParams.WRAP_CONTENT);
        actionLayout.setMarginStart(dp(10));
        addView(actions, actionLayout);
        // A lead with a non-null "estimatedTotal" is treated as a priced cart. A lead without one
        // shows "—" with the plain currency unit, and any other order shows "total".
        boolean abandonedCart = order.optBoolean("lead") && !order.isNull("estimatedTotal");
        String amount = order.optBoolean("lead") ? (abandonedCart ? money(order.optInt("estimatedTotal")) : "—")
                : money(order.optInt("total"));
        TextView total = label(amount, 17, true, AppTheme.ink(context));
        total.setTag("order-total");
        total.setSingleLine(true);
        total.setGravity(Gravity.CENTER);
        total.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Shrinks from 17sp down to 13sp in 1sp steps, so a long amount stays on its single line
        // within the fixed column width.
        total.setAutoSizeTextTypeUniformWithConfiguration(13, 17, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        total.setMinimumHeight(dp(23));
        actions.addView(total, new LinearLayout.LayoutParams(-1, -2));
        TextView unit = label(abandonedCart ? words("السلة · د.ت", "Panier · DT", "Cart · TND")
                : words("د.ت", "DT", "TND"), 11, false, AppTheme.muted(context));
        unit.setGravity(Gravity.CENTER);
        if (abandonedCart) {
            unit.setContentDescription(words("قيمة السلة قبل تحويلها إلى طلب مؤكد",
                    "Valeur du panier avant confirmation", "Cart value before order confirmation"));
        }
        actions.addView(unit, new LinearLayout.LayoutParams(-1, -2));
        // A 4dp gap separates the amount block from the buttons.
        actions.addView(new android.widget.Space(context), new LinearLayout.LayoutParams(1, dp(4)));
        actions.addView(action(words("اتصال", "Appeler", "Call"), "phone", false, call),
                new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams editLayout = new LinearLayout.LayoutParams(-1, -2);
        editLayout.topMargin = dp(4);
        // The primary style marks Edit. It runs the same callback as tapping the card itself.
        Button editButton = action(words("تعديل", "Modifier", "Edit"), "edit", true, edit);
        editButton.setTag("order-edit-action");
        actions.addView(editButton, editLayout);
    }

    /**
     * Returns the main content column built in the constructor, so outside code can add views to
     * it.
     */
    LinearLayout information() { return information; }

    private int dp(int value) { return AppTheme.dp(getContext(), value); }

    /**
     * Divides by 1000 and keeps three decimals. Locale.ROOT keeps a dot separator, so 12500
     * becomes "12.500" and 0 becomes "0.000".
     */
    private String money(int millimes) { return String.format(Locale.ROOT, "%.3f", millimes / 1000.0); }

    private String words(String ar, String fr, String en) { return QueueWords.text(locale, ar, fr, en); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(getLayoutDirection());
        return layout;
    }

    /**
     * Applies the card's direction and start alignment, with LEFT or RIGHT gravity picked from
     * rtl. The default full-width params are replaced whenever addView is given its own params.
     */
    private TextView label(String text, int size, boolean bold, int color) {
        TextView view = MobileUi.text(getContext(), text, size, bold);
        view.setTextColor(color);
        view.setLayoutDirection(rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        view.setTextDirection(rtl ? View.TEXT_DIRECTION_FIRST_STRONG_RTL : View.TEXT_DIRECTION_FIRST_STRONG_LTR);
        view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        view.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        view.setLineSpacing(0, 1.0f);
        return view;
    }

    /**
     * Primary buttons use the accent fill with accent ink. Secondary buttons use fixed fill and
     * ink values that switch with night mode. The icon is drawn with the same ink so that both
     * match.
     */
    private Button action(String text, String icon, boolean primary, Runnable click) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(11);
        button.setTypeface(AppTheme.font(getContext(), true));
        button.setIncludeFontPadding(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setMaxLines(2);
        button.setPadding(dp(7), dp(3), dp(7), dp(3));
        int ink = primary ? AppTheme.accentInk(getContext())
                : (AppTheme.night(getContext()) ? AppTheme.accent(getContext()) : 0xff075b40);
        button.setTextColor(ink);
        button.setBackground(AppTheme.buttonShape(getContext(), primary
                ? AppTheme.accent(getContext())
                : (AppTheme.night(getContext()) ? 0xff245b48 : 0xffcbead8), 9));
        // Clearing the tint list and state animator leaves the custom shape uncoloured and keeps
        // the default press elevation from adding to the scale animation.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        Drawable iconDrawable = AppIcons.draw(getContext(), icon, ink);
        iconDrawable.setBounds(0, 0, dp(17), dp(17));
        // Relative compound drawables put the 17dp icon on the start side, so it mirrors in RTL.
        button.setCompoundDrawablesRelative(iconDrawable, null, null, null);
        button.setCompoundDrawablePadding(dp(5));
        button.setContentDescription(text);
        // The press pulse goes to 95% in 70ms and back in 140ms. The callback runs at once rather
        // than after the animation, and it still runs when animations are off.
        button.setOnClickListener(view -> {
            if (android.animation.ValueAnimator.areAnimatorsEnabled()) {
                view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(70)
                        .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f)
                                .setDuration(140).start()).start();
            }
            click.run();
        });
        return button;
    }

    /**
     * Does nothing when system animations are disabled, leaving the card fully visible. Otherwise
     * it fades in from 9dp below.
     */
    void enter(int position) {
        if (!android.animation.ValueAnimator.areAnimatorsEnabled()) return;
        setAlpha(0f); setTranslationY(dp(9));
        // The delay is 35ms per position, capped at position 4: position 2 waits 70ms, and
        // positions 4 and beyond wait 140ms.
        animate().alpha(1f).translationY(0).setStartDelay(Math.min(position, 4) * 35L)
                .setDuration(220).setInterpolator(new DecelerateInterpolator()).start();
    }
}
