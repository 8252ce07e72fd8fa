/*
 * Runs a phone screen for working through a store's order queue, with two modes. The list mode
 * shows pending orders, abandoned checkouts or call-attempt orders as searchable cards. The editor
 * mode edits one order, places calls and saves the result. Every server exchange is a JSON body
 * whose "action" names the operation; it is sent through Api.send on the network executor, and the
 * result comes back on the UI thread. The busy flag lets only one such request run at a time.
 * render() and editor() each rebuild the whole view tree through root(). Unsaved edits survive
 * leaving the editor as drafts keyed by key(), and they are reapplied on reopening only while the
 * server revision still matches.
 */
package tn.matjri.phone;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views, maps and lists are read and written from the UI thread. The three volatile flags are the
 * state that refresh() reads on the network thread before it posts back.
 */
final class WorkScreen {
  final Activity activity;
  final Executor network;
  final Api api;
  final Caller caller;
  final Runnable home;
  final Runnable finished;
  private final BottomNavigation.Select select;
  private final Runnable shipmentScanner;
  private final Runnable workspaceSwitcher;
  private final String storeName;
  /**
   * True while a request started by run() or refresh() is in flight. run() refuses new work while
   * it is set, and refresh(), selectQueue(), requestRefresh() and openNotificationOrder() wait or
   * skip.
   */
  private volatile boolean busy = false;
  /**
   * True while the editor is shown. editor() sets it; render() and a successful save clear it.
   * Async callbacks check it so that a late reply does not redraw over the wrong mode.
   */
  private volatile boolean editing = false;
  /**
   * Set once by dispose(). Callbacks that arrive later from the network or from posted runnables
   * then return without touching the views.
   */
  private volatile boolean disposed = false;
  /**
   * Full text of the last list response that was rendered. refresh() re-renders only when a new
   * response differs from it, so resetting it to "" forces the next response to be drawn.
   */
  private String signature = "";
  /**
   * After the constructor this is either "pending" or "attempt". The abandoned flag splits
   * "pending" into ordinary orders and abandoned checkouts.
   */
  private String bucket;
  private String selectedStatus = "NEW";
  private String searchQuery;
  /**
   * Scroll offset of the list, saved before each rebuild or open and restored after render() lays
   * out the cards.
   */
  private int queueScrollY;
  private boolean abandoned;
  private int syncFailures;
  /**
   * orderCards and orderSearch are parallel: entry i of orderSearch is the normalized search text
   * of card i. Both are refilled together in render().
   */
  private final List<View> orderCards;
  private final List<String> orderSearch;
  /**
   * The last queue response shown. It also supplies the locale for words(), the totals for tabs
   * and navigation, and the order array that adjacent() walks.
   */
  private JSONObject queue;
  /**
   * Server options such as governorates, couriers and staffRequired. open() fetches them once, the
   * first time they lack a "governorates" array.
   */
  private JSONObject options;
  /**
   * The order open in the editor, null in list mode. Async callbacks compare it by identity to
   * detect that the user has moved to another order.
   */
  private JSONObject current;
  /**
   * Parsed order JSON from capture(), keyed by key(). open() uses it in place of the fetched order
   * when the revisions match.
   */
  private final Map<String, JSONObject> drafts;
  /**
   * Literal editor state, including text that does not parse yet, such as an empty price.
   * restoreRaw() puts it back into the widgets.
   */
  private final Map<String, JSONObject> rawDrafts;
  /**
   * Editor inputs registered by key. root() clears it on every rebuild, and capture(), remember()
   * and restoreRaw() iterate every entry.
   */
  private final Map<String, EditText> fields;
  private final Map<String, Button> statusButtons;
  private final ArrayList<ItemRow> items;
  private GovernoratePicker region;
  private Spinner courier, attemptReason;
  private LinearLayout page, bottom, dateBox, itemsBox, attemptBox, otherAttemptBox, frame;
  private SwipeRefreshLayout refreshLayout;
  private ScrollView contentScroll;
  private EditText otherAttemptReason;
  private TextView totalLabel, message, filteredNotice;
  private Button date;
  private Switch follow, exchange;
  private String deliveryDate = "";
  private Runnable detectTask;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Indexed by the attemptReason spinner position, so the spinner's adapter labels must stay in
   * the same order as AttemptReason.CODES.
   */
  private final String[] attemptReasonValues = AttemptReason.CODES;
  /**
   * Stays -1 until a response containing an "orders" array has been rendered.
   */
  private int total = -1;
  /**
   * True while editor() builds widgets. It stops remember() and the address watcher from reacting
   * to the programmatic setText calls made during the build and by restoreRaw().
   */
  private boolean rebuilding = false;

  /**
   * Api.send may block and throw; it is only called from network executor tasks. Caller receives
   * the "command" object returned by a "call" request.
   */
  interface Api { JSONObject send(JSONObject body) throws Exception; }
  interface Result { void done(JSONObject response); }
  interface Caller { void call(JSONObject command); }

  WorkScreen(Activity activity, Executor network, Api api, Caller caller, Runnable home, Runnable finished,
             String initialBucket, BottomNavigation.Select select) {
    this(activity, network, api, caller, home, finished, initialBucket, select, null);
  }

  WorkScreen(Activity activity, Executor network, Api api, Caller caller, Runnable home, Runnable finished,
             String initialBucket, BottomNavigation.Select select, Runnable shipmentScanner) {
    // The shorter constructors pass null for the scanner and switcher runnables and an empty store
    // name.
    this(activity, network, api, caller, home, finished, initialBucket, select,
      shipmentScanner, null, "");
  }

  WorkScreen(Activity activity, Executor network, Api api, Caller caller, Runnable home, Runnable finished,
             String initialBucket, BottomNavigation.Select select, Runnable shipmentScanner,
             Runnable workspaceSwitcher, String storeName) {
    this.activity = activity;
    this.queueScrollY = 0;
    this.orderCards = new ArrayList<>();
    this.orderSearch = new ArrayList<>();
    this.searchQuery = "";
    this.syncFailures = 0;
    this.network = network;
    this.api = api;
    this.caller = caller;
    this.home = home;
    this.finished = finished;
    // An initial "abandoned" becomes the pending bucket with the abandoned flag set, so the rest
    // of the class only ever sees "pending" or "attempt".
    bucket = "abandoned".equals(initialBucket) ? "pending" : initialBucket;
    abandoned = "abandoned".equals(initialBucket);
    this.select = select;
    this.shipmentScanner = shipmentScanner;
    this.workspaceSwitcher = workspaceSwitcher;
    this.storeName = storeName;
    queue = new JSONObject();
    options = new JSONObject();
    drafts = new HashMap<>();
    rawDrafts = new HashMap<>();
    fields = new HashMap<>();
    statusButtons = new HashMap<>();
    items = new ArrayList<>();
    // A response without "orders" renders the loading placeholder. No request starts here, so the
    // list fills only once refresh() is run on the executor.
    render(new JSONObject());
  }

  /**
   * Dropping every posted callback also cancels pending address lookups, debounced product
   * searches and notification retries.
   */
  void dispose() { disposed = true; handler.removeCallbacksAndMessages(null); }
  boolean editing() { return editing; }
  boolean busy() { return busy; }
  /**
   * Also reports true while the editor is open, even when no draft has been stored yet.
   */
  boolean hasDrafts() { return editing || !drafts.isEmpty() || !rawDrafts.isEmpty(); }
  /**
   * In list mode it returns false so that the caller handles back. In the editor it stores a draft
   * first, then shows the cached queue without any request.
   */
  boolean back() { if (!editing) return false; remember(); render(queue); return true; }
  private int dp(int value) { return AppTheme.dp(activity, value); }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(AppTheme.ink(activity));
    view.setPadding(0, dp(4), 0, dp(4));
    view.setTypeface(AppTheme.font(activity, bold));
    view.setIncludeFontPadding(false);
    return view;
  }

  private Button button(String value, int color, Runnable action) {
    Button button = new Button(activity);
    // A leading "☎ ", "↻ " or "× " selects an icon, and those two characters are cut from the
    // label. Any other text, including "＋ ", stays in the label as typed.
    String icon = value.startsWith("☎ ") ? "phone" : value.startsWith("↻ ")
      ? "refresh" : value.startsWith("× ") ? "close" : null;
    button.setText(icon == null ? value : value.substring(2));
    if (icon != null) {
      button.setCompoundDrawablesRelativeWithIntrinsicBounds(
        AppIcons.draw(activity, icon, AppTheme.actionInk(activity, color)), null, null, null);
      button.setCompoundDrawablePadding(dp(6));
    }
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setTextColor(AppTheme.actionInk(activity, color));
    button.setBackground(AppTheme.buttonShape(activity,
      AppTheme.actionBackground(activity, color), 12));
    button.setElevation(0);
    button.setStateListAnimator(null);
    button.setBackgroundTintList(null);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setGravity(Gravity.CENTER);
    button.setTypeface(AppTheme.font(activity, true));
    button.setMaxLines(2);
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setMinHeight(dp(44));
    button.setMinimumHeight(dp(44));
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    button.setOnClickListener(view -> {
      // The press animation is purely visual: action.run() fires at once rather than after the
      // animation, and the animation is skipped when system animators are off.
      if (ValueAnimator.areAnimatorsEnabled()) {
        view.animate().scaleX(.97f).scaleY(.97f).setDuration(70)
          .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(100).start()).start();
      }
      action.run();
    });
    return button;
  }

  private ImageButton icon(String name, String label, Runnable action) {
    ImageButton button = new ImageButton(activity);
    button.setImageDrawable(AppIcons.draw(activity, name, AppTheme.ink(activity)));
    button.setContentDescription(label);
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setPadding(0, 0, 0, 0);
    button.setBackground(AppTheme.buttonShape(activity, AppTheme.surface(activity), 12));
    button.setBackgroundTintList(null);
    button.setElevation(0);
    button.setOnClickListener(unused -> action.run());
    return button;
  }

  private void switchBucket(String value) {
    // Any value other than "attempt" selects the ordinary orders tab (index 0), never the
    // abandoned tab.
    selectQueue("attempt".equals(value) ? 2 : 0);
  }

  private void selectQueue(int index) {
    // Tab indexes are 0 for orders, 1 for abandoned checkouts and 2 for attempts. Indexes 0 and 1
    // both use the pending bucket and differ only by the abandoned flag.
    String value = index == 2 ? "attempt" : "pending";
    boolean wantedAbandoned = index == 1;
    // Switching is ignored during a request, while editing, or when the requested tab is already
    // shown.
    if (busy || editing || (value.equals(bucket) && wantedAbandoned == abandoned)) return;
    bucket = value;
    abandoned = wantedAbandoned;
    searchQuery = "";
    queueScrollY = 0;
    if (contentScroll != null) contentScroll.scrollTo(0, 0);
    // Emptying orderCards makes the next render count as a first build, so the new tab's cards
    // play their entrance animation. The empty signature makes the fetched list render even if it
    // is identical text.
    orderCards.clear();
    signature = "";
    render(new JSONObject());
    network.execute(this::refresh);
  }

  private LinearLayout row() { LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.HORIZONTAL); box.setGravity(Gravity.CENTER_VERTICAL); return box; }

  private void addEqual(LinearLayout box, View child) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(46), 1);
    params.setMargins(dp(3), dp(4), dp(3), dp(4));
    box.addView(child, params);
  }

  private void root(String heading) {
    AppTheme.apply(activity);
    // Every rebuild discards the previous widgets, so these maps must be refilled by the caller
    // that builds the new page.
    fields.clear();
    items.clear();
    statusButtons.clear();
    frame = new LinearLayout(activity);
    frame.setOrientation(LinearLayout.VERTICAL);
    // The layout direction comes from the locale stored in the queue, with "ar" as the default.
    frame.setLayoutDirection(QueueWords.rtl(AppLanguage.locale(activity, queue.optString("locale", "ar")))
      ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    frame.setBackgroundColor(AppTheme.background(activity));
    // The header's refresh action redraws from local state only, without a request. In the editor
    // it reopens from the just-stored draft, so typed values are kept.
    Runnable refresh = () -> {
      remember();
      if (editing && current != null) {
        editor(drafts.containsKey(key(current)) ? drafts.get(key(current)) : current);
      } else render(queue);
    };
    View header = QuietHeader.create(activity, heading, () -> { if (!back()) home.run(); }, refresh);
    frame.addView(header);
    // Assumes the header created by QuietHeader is a LinearLayout whose second child is the title
    // TextView.
    TextView title = (TextView) ((LinearLayout) header).getChildAt(1);
    if (!editing) {
      LinearLayout tabs = row();
      tabs.setPadding(dp(12), 0, dp(12), dp(7));
      String[] labels = {words("الطلبات", "Commandes", "Orders"), words("المتروكة", "Paniers", "Abandoned"),
        words("المحاولات", "Appels", "Attempts")};
      for (int i = 0; i < 3; i++) {
        // In the attempt bucket only tab 2 is selected; otherwise the abandoned flag picks tab 1
        // or tab 0.
        boolean selected = "attempt".equals(bucket) ? i == 2 : i == (abandoned ? 1 : 0);
        final int tabIndex = i;
        Button tab = button(labels[i], selected ? (i == 1 ? 0xffae5d13 : i == 2 ? 0xff245ecb : 0xfff8cc35) : 0,
          () -> selectQueue(tabIndex));
        tab.setTextSize(12);
        tab.setBackground(AppTheme.buttonShape(activity, selected
          ? (i == 1 ? (AppTheme.night(activity) ? 0xff503825 : 0xfffff2e5) : AppTheme.accent(activity))
          : AppTheme.surface(activity), 10));
        tab.setTextColor(selected && i == 1 ? (AppTheme.night(activity) ? 0xffffcc97 : 0xff985015)
          : selected ? AppTheme.accentInk(activity) : AppTheme.ink(activity));
        tab.setPadding(dp(5), dp(5), dp(5), dp(5));
        tab.setTag(i == 0 ? "orders-tab" : i == 1 ? "abandoned-tab" : "attempts-tab");
        tab.setContentDescription(labels[i]);
        tab.setSelected(selected);
        addEqual(tabs, tab);
      }
      frame.addView(tabs);
    }
    // Left null in editor mode, where no pull-to-refresh wrapper is built. Callers check it before
    // use.
    refreshLayout = null;
    ScrollView scroll = new ScrollView(activity);
    contentScroll = scroll;
    scroll.setFillViewport(true);
    page = new LinearLayout(activity);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setBackgroundColor(AppTheme.surface(activity));
    page.setPadding(dp(14), dp(4), dp(14), dp(16));
    scroll.addView(page);
    if (editing) {
      frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    } else {
      SwipeRefreshLayout layout = new SwipeRefreshLayout(activity);
      refreshLayout = layout;
      layout.setTag("order-pull-refresh");
      layout.setColorSchemeColors(AppTheme.accent(activity));
      layout.setProgressBackgroundColorSchemeColor(AppTheme.surface(activity));
      layout.addView(scroll, new ViewGroup.LayoutParams(-1, -1));
      // Pull-to-refresh starts only when the inner ScrollView is already at its top.
      layout.setOnChildScrollUpCallback((unused, child) -> scroll.canScrollVertically(-1));
      layout.setOnRefreshListener(this::requestRefresh);
      // Gives screen-reader users a click action on the title that triggers the same refresh as
      // the pull gesture.
      title.setAccessibilityDelegate(new View.AccessibilityDelegate() {
        @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
          super.onInitializeAccessibilityNodeInfo(host, info);
          info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
            AccessibilityNodeInfo.ACTION_CLICK, AppLanguage.translate(activity, "تحديث القائمة")));
        }
        @Override public boolean performAccessibilityAction(View host, int action, Bundle extras) {
          if (action == AccessibilityNodeInfo.ACTION_CLICK) { requestRefresh(); return true; }
          return super.performAccessibilityAction(host, action, extras);
        }
      });
      frame.addView(layout, new LinearLayout.LayoutParams(-1, 0, 1));
    }
    bottom = new LinearLayout(activity);
    bottom.setOrientation(LinearLayout.VERTICAL);
    bottom.setPadding(dp(11), dp(7), dp(11), dp(7));
    bottom.setBackgroundColor(AppTheme.surface(activity));
    frame.addView(bottom);
    message = text("", 13, false);
    message.setTextColor(0xffda526b);
    message.setVisibility(View.GONE);
    page.addView(message);
    // The bottom action bar is used only by the editor. List mode hides it and shows the bottom
    // navigation instead, whose first badge adds pending and abandoned totals.
    if (!editing) bottom.setVisibility(View.GONE);
    if (!editing) frame.addView(BottomNavigation.create(activity, bucket,
      queue.optInt("pendingTotal") + queue.optInt("abandonedTotal"), queue.optInt("attemptTotal"),
      selected -> {
        if (selected.equals("pending") || selected.equals("attempt")) {
          switchBucket(selected);
        } else select.select(selected);
      },
      AppLanguage.locale(activity, queue.optString("locale", "ar"))));
    // The system bar insets become padding on the frame, so the content stays clear of the status
    // and navigation bars.
    frame.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
        insets.getSystemWindowInsetBottom());
      return insets;
    });
    activity.setContentView(frame);
    frame.requestApplyInsets();
  }

  private void paymentNotice(LinearLayout parent, JSONObject order) {
    // No notice for leads, or for unpaid cash on delivery. Any other case is either paid, or an
    // electronic method that is not yet confirmed.
    if (order.optBoolean("lead")) return;
    boolean paid = "PAID".equals(order.optString("paymentStatus"));
    String method = order.optString("paymentMethod", "COD");
    if (!paid && "COD".equals(method)) return;
    TextView notice = text(AppLanguage.translate(activity, paid
      ? "✓ مدفوع إلكترونيًا · لا تطلب المبلغ من العميل"
      : "◷ الدفع الإلكتروني لم يتأكد بعد · لا ترسل للتوصيل"), 13, true);
    notice.setTextColor(AppTheme.actionInk(activity, paid ? 0xff00865e : 0xffb96709));
    notice.setPadding(dp(10), dp(8), dp(10), dp(8));
    notice.setBackground(AppTheme.shape(activity, AppTheme.actionBackground(activity,
      paid ? 0xff00865e : 0xffb96709), 12));
    parent.addView(notice);
  }

  private void error(String value) {
    if (message != null) { message.setText(value); message.setVisibility(View.VISIBLE); }
  }

  private String localPhone(String value) {
    return PhoneNumbers.local(value);
  }

  /**
   * The prefix keeps a lead and an order that share an id from sharing a draft.
   */
  private String key(JSONObject order) { return (order.optBoolean("lead") ? "lead:" : "order:") + order.optString("id"); }

  private void filterOrders() {
    String query = normalizedSearch(searchQuery);
    int visible = 0;
    for (int i = 0; i < orderCards.size(); i++) {
      // Matching is a substring test on text normalized the same way as the query. For example,
      // the query "Ali 22" becomes "ali22" and matches a card text containing "ali22…".
      boolean show = query.isEmpty() || orderSearch.get(i).contains(query);
      orderCards.get(i).setVisibility(show ? View.VISIBLE : View.GONE);
      if (show) visible++;
    }
    if (filteredNotice != null) {
      filteredNotice.setText(query.isEmpty() ? "" : visible + AppLanguage.translate(
        activity, " نتائج ضمن الطلبات المعروضة"));
      filteredNotice.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
    }
  }

  private String normalizedSearch(String value) {
    // Lowercases the text, strips the listed Arabic marks, folds several letter variants onto a
    // single form, and removes spaces, so the spelling and spacing of names and phone numbers do
    // not affect matching.
    return value.toLowerCase(Locale.ROOT)
      .replaceAll("[\u064e\u064b\u064f\u064c\u0650\u064d\u0652\u0651\u0640]", "").replace('\u0623', '\u0627')
      .replace('\u0625', '\u0627').replace('\u0622', '\u0627').replace('\u0649', '\u064a')
      .replace(" ", "");
  }

  private String words(String arabic, String french, String english) {
    return QueueWords.text(AppLanguage.locale(activity, queue.optString("locale", "ar")),
      arabic, french, english);
  }

  private void render(JSONObject value) {
    // The scroll position is saved only in list mode; otherwise the editor's scroll would
    // overwrite the list position.
    if (!editing && contentScroll != null) queueScrollY = contentScroll.getScrollY();
    // Read before the clear below. Only a render that follows an empty card list animates the
    // cards in.
    boolean isFirstBuild = orderCards.isEmpty();
    editing = false;
    current = null;
    queue = value;
    // The resolved locale is written back into the response so that words() and root() use the
    // same locale for the rest of this render.
    try { value.put("locale", AppLanguage.locale(activity, value.optString("locale", "ar"))); } catch (Exception ignored) {}
    root("attempt".equals(bucket) ? words("محاولات الاتصال", "Tentatives d’appel", "Call attempts") : words("الطلبات", "Commandes", "Orders"));
    orderCards.clear();
    orderSearch.clear();
    JSONArray array = value.optJSONArray("orders");
    // A missing "orders" array means nothing has loaded yet, which is distinct from an empty
    // array.
    if (array == null) { page.addView(text(words("جارٍ تحميل الطلبات…", "Chargement…", "Loading orders…"), 16, false)); return; }
    // Picks the total for the shown tab, falling back to the generic "total". For example, the
    // pending bucket with abandoned set reads "abandonedTotal".
    total = value.optInt("pending".equals(bucket) ? (abandoned ? "abandonedTotal" : "pendingTotal") : "attemptTotal",
      value.optInt("total"));
    EditText search = new EditText(activity);
    AppTheme.styleField(search);
    search.setSingleLine(true);
    search.setTextSize(15);
    search.setHint(words("اسم، هاتف أو رقم طلب…", "Nom, téléphone ou commande…",
      "Name, phone or order…"));
    search.setCompoundDrawablesRelativeWithIntrinsicBounds(
      AppIcons.draw(activity, "search", AppTheme.muted(activity)), null, null, null);
    search.setCompoundDrawablePadding(dp(8));
    search.setText(searchQuery);
    page.addView(search, new LinearLayout.LayoutParams(-1, dp(46)));
    search.addTextChangedListener(watcher(() -> { searchQuery = search.getText().toString(); filterOrders(); }));
    String label = "pending".equals(bucket)
      ? (abandoned ? words("سلال متروكة", "Paniers abandonnés", "Abandoned checkouts")
        : words("قيد التأكيد", "À confirmer", "To confirm"))
      : words("محاولات الاتصال", "Tentatives d’appel", "Call attempts");
    TextView resultCount = text(label + " · " + total, 12, true);
    page.addView(resultCount);
    // The server may return fewer orders than the total, and search only filters the returned
    // cards. The note makes that limit visible, e.g. 50 shown of 120.
    if (total > array.length()) {
      page.addView(MobileUi.note(activity, AppLanguage.translate(activity, "معروض ") + array.length()
        + AppLanguage.translate(activity, " من ") + total
        + AppLanguage.translate(activity, " · البحث داخل المعروض")));
    }
    filteredNotice = MobileUi.note(activity, "");
    filteredNotice.setVisibility(View.GONE);
    page.addView(filteredNotice);
    // The empty state depends on the total only, not on how many cards pass the bucket filter
    // below.
    if (total == 0) {
      LinearLayout empty = MobileUi.card(activity);
      empty.setPadding(dp(22), dp(28), dp(22), dp(28));
      TextView mark = text("✓", 42, true);
      mark.setTextColor(AppTheme.night(activity) ? AppTheme.accent(activity) : 0xff358975);
      mark.setGravity(Gravity.CENTER);
      empty.addView(mark);
      TextView heading = text(AppLanguage.translate(activity, value.optInt("pendingTotal")
        + value.optInt("attemptTotal") == 0 ? "أكملت مراجعة الطلبات" : "لا توجد طلبات في هذا القسم"),
        21, true);
      heading.setGravity(Gravity.CENTER);
      empty.addView(heading);
      TextView note = MobileUi.note(activity, AppLanguage.translate(activity,
        "أي طلب جديد يظهر بعد المزامنة."));
      note.setGravity(Gravity.CENTER);
      empty.addView(note);
      // Finishing the day is offered only when both the pending and attempt totals are zero. The
      // "finish" request then hands control to the finished runnable.
      if (value.optInt("pendingTotal") + value.optInt("attemptTotal") == 0) {
        empty.addView(button(AppLanguage.translate(activity, "إنهاء العمل اليوم"), 0xfff8cc35,
          () -> run(body("finish"), json -> finished.run())));
      }
      page.addView(empty);
      return;
    }
    for (int i = 0; i < array.length(); i++) {
      JSONObject order = array.optJSONObject(i);
      if (order == null) continue;
      boolean attempted = "ATTEMPT".equals(order.optString("status"));
      // Attempt-status orders appear only in the attempt bucket. In the pending bucket a card
      // appears only when its lead flag matches the abandoned flag.
      if (("attempt".equals(bucket) == attempted)
          && (!"pending".equals(bucket) || order.optBoolean("lead") == abandoned)) {
        OrderCardView card = new OrderCardView(activity, order, value, () -> openThenCall(order), () -> open(order));
        page.addView(card);
        orderCards.add(card);
        orderSearch.add(normalizedSearch(order.optString("reference") + " "
          + order.optString("customerName") + " " + localPhone(order.optString("phone"))
          + " " + order.optString("governorate") + " " + order.optString("address")));
        paymentNotice(card.information(), order);
        // The loop index is passed even though skipped entries leave gaps, so entrance delays
        // follow the position in the response.
        if (isFirstBuild) card.enter(i);
      }
    }
    filterOrders();
    // The restore is posted to run after layout, because scrolling before the cards are measured
    // would be clamped. The captured value is used in case queueScrollY changes meanwhile.
    final int restoredY = queueScrollY;
    contentScroll.post(() -> { if (!disposed && !editing && contentScroll != null) contentScroll.scrollTo(0, restoredY); });
  }

  private void requestRefresh() {
    if (disposed || editing || busy) {
      if (refreshLayout != null) refreshLayout.setRefreshing(false);
      return;
    }
    // Clearing the signature makes this explicit refresh redraw even when the response text is
    // unchanged.
    signature = "";
    if (refreshLayout != null) refreshLayout.setRefreshing(true);
    network.execute(this::refresh);
  }

  void refresh() {
    if (disposed || busy || editing) return;
    // The layout is captured before the request, since a render during the request replaces
    // refreshLayout. The finally block stops both spinners.
    SwipeRefreshLayout refresh = refreshLayout;
    busy = true;
    try {
      JSONObject response = api.send(body("list"));
      String value = response.toString();
      // This runs on the network thread. After a success, a later single failure shows no error
      // while a list is already on screen.
      syncFailures = 0;
      activity.runOnUiThread(() -> {
        if (disposed || activity.isDestroyed() || editing) return;
        // Identical responses skip the rebuild, which keeps scroll, search text and card state
        // untouched during repeated polling.
        if (!value.equals(signature)) { signature = value; render(response); }
        if (message != null) { message.setText(""); message.setVisibility(View.GONE); }
      });
    } catch (Exception error) {
      // 401 and 403 are treated as an expired session. Other errors stay silent on the first
      // failure when a list is shown, and are reported from the second consecutive failure, or at
      // once if nothing has loaded.
      syncFailures++;
      boolean authentication = error instanceof MainActivity.ApiException
        && (((MainActivity.ApiException) error).status == 401
          || ((MainActivity.ApiException) error).status == 403);
      activity.runOnUiThread(() -> {
        if (disposed || activity.isDestroyed()) return;
        if (authentication) {
          error(words("انتهى الاتصال بالحساب. أعد تسجيل الدخول.",
            "Session expirée. Reconnectez-vous.", "Session expired. Please sign in again."));
        } else if (syncFailures >= 2 || queue.optJSONArray("orders") == null) {
          error(words("تعذّر التحديث مؤقتًا · نعاود الاتصال، والقائمة الحالية محفوظة",
            "Actualisation temporairement indisponible · reconnexion en cours, liste conservée",
            "Update temporarily unavailable · reconnecting, current list retained"));
          // The sync-failure notice is restyled as muted text and made tappable to retry.
          message.setTextColor(AppTheme.muted(activity));
          message.setOnClickListener(unused -> requestRefresh());
        }
      });
    } finally {
      busy = false;
      activity.runOnUiThread(() -> {
        if (refresh != null) refresh.setRefreshing(false);
        if (!disposed && refreshLayout != null) refreshLayout.setRefreshing(false);
      });
    }
  }

  /**
   * For "list", the bucket sent is "abandoned" or "orders" for the pending bucket, depending on
   * the flag, and "attempt" otherwise. Other actions carry only the action name.
   */
  private JSONObject body(String action) { JSONObject value = new JSONObject(); try { value.put("action", action); if ("list".equals(action)) value.put("bucket", "pending".equals(bucket) ? (abandoned ? "abandoned" : "orders") : bucket); } catch (Exception ignored) {} return value; }
  /**
   * If the order has no "id", getString throws and the exception is swallowed, so the body goes
   * out without an id or lead flag.
   */
  private JSONObject forOrder(String action, JSONObject order) { JSONObject value = body(action); try { value.put("id", order.getString("id")).put("lead", order.optBoolean("lead")); } catch (Exception ignored) {} return value; }

  private void run(JSONObject body, Result result) {
    // Only one request at a time. A second tap shows a toast instead of queuing.
    if (busy) {
      Toast.makeText(activity, AppLanguage.translate(activity, "انتظر اكتمال العملية الحالية"),
        Toast.LENGTH_SHORT).show();
      return;
    }
    busy = true;
    network.execute(() -> {
      try {
        JSONObject response = api.send(body);
        // busy is cleared before result.done runs, so a callback may start another run() itself,
        // as open() does when it chains the options request.
        activity.runOnUiThread(() -> { busy = false; if (!disposed && !activity.isDestroyed()) result.done(response); });
      } catch (Exception error) {
        activity.runOnUiThread(() -> {
          busy = false;
          if (!disposed && !activity.isDestroyed()) {
            error(AppLanguage.error(activity, error.getMessage()));
          }
        });
      }
    });
  }

  private void call(JSONObject order, String target) {
    String enteredField = "secondary".equals(target) ? "phone2" : "phone";
    // Refuses to dial while the typed number differs from the stored one. The comparison uses
    // localPhone on both sides, so formatting differences alone do not block.
    if (editing && fields.containsKey(enteredField)) {
      String entered = localPhone(fields.get(enteredField).getText().toString());
      if (!entered.equals(localPhone(order.optString(enteredField)))) {
        error(AppLanguage.translate(activity, "احفظ تعديل رقم الهاتف أولًا قبل الاتصال به."));
        return;
      }
    }
    JSONObject value = forOrder("call", order);
    // A fresh random requestId goes with every call request.
    try { value.put("target", target).put("requestId", UUID.randomUUID().toString()); } catch (Exception ignored) {}
    run(value, response -> caller.call(response.optJSONObject("command")));
  }
  private void openThenCall(JSONObject order) {
    // Starts from the card's call button: after the editor is built, focus moves to the first
    // missing required field, then the primary number is dialed through the order now held in
    // current.
    open(order, () -> { focusRequired(); call(current, "primary"); });
  }
  private void focusRequired() {
    JSONArray required = options.optJSONArray("staffRequired");
    // Without a server list, the name, address and governorate are required. The governorate
    // counts as present when the picker is off its placeholder position 0.
    if (required == null) required = new JSONArray(Arrays.asList("customerName", "address", "governorate"));
    View target = null;
    for (int i = 0; i < required.length(); i++) {
      String name = required.optString(i);
      // A required name that has no input field is treated as present, so unknown keys never
      // block.
      boolean present = "governorate".equals(name) ? region.getSelectedItemPosition() != 0
        : fields.get(name) == null || !fields.get(name).getText().toString().trim().isEmpty();
      if (!present) { target = "governorate".equals(name) ? region : fields.get(name); break; }
    }
    // When nothing is missing, focus goes to the confirm button so the outcome can be recorded
    // right after the call.
    if (target == null) target = statusButtons.get("CONFIRMED");
    if (target == null) return;
    target.requestFocus();
    target.setTag("call-focus-target");
    View focused = target;
    // Scrolling is posted so that it runs after layout. It places the target 40dp below the top
    // edge, clamped at zero.
    contentScroll.post(() -> {
      if (!disposed && editing) {
        Rect area = new Rect();
        focused.getDrawingRect(area);
        page.offsetDescendantRectToMyCoords(focused, area);
        contentScroll.smoothScrollTo(0, Math.max(0, area.top - dp(40)));
      }
    });
  }
  private void open(JSONObject order) { open(order, null); }

  void openNotificationOrder(String id) {
    if (disposed) return;
    if (busy) {
      // Waits for any running request to finish, polling every 250 ms until busy clears or
      // dispose() removes the callback.
      handler.postDelayed(() -> openNotificationOrder(id), 250);
      return;
    }
    try {
      JSONObject order = new JSONObject().put("id", id).put("lead", false);
      open(order);
    } catch (Exception ignored) {
      error(AppLanguage.translate(activity, "تعذر فتح الطلب."));
    }
  }

  private void open(JSONObject order, Runnable onReady) {
    // Records the list scroll and stores the draft of the order being left before the new order is
    // fetched.
    if (!editing && contentScroll != null) queueScrollY = contentScroll.getScrollY();
    remember();
    run(forOrder("open", order), response -> {
      JSONObject fetched = response.optJSONObject("order");
      JSONObject draft = drafts.get(key(order));
      // A stored draft replaces the fetched order only when the revisions are equal. A newer
      // server revision wins, and restoreRaw() later reports the conflict.
      if (draft != null && fetched != null && draft.optInt("revision") == fetched.optInt("revision")) fetched = draft;
      // The first open also loads options, because the editor needs governorates and couriers.
      // onReady runs only after the editor exists.
      if (options.optJSONArray("governorates") == null) {
        final JSONObject targetOrder = fetched;
        run(body("options"), optionResponse -> { options = optionResponse; editor(targetOrder); if (onReady != null) onReady.run(); });
      }
      else { editor(fetched); if (onReady != null) onReady.run(); }
    });
  }

  private EditText inputInto(LinearLayout parent, String key, String label, String value, int type) {
    TextView caption = text(label, 12, true);
    caption.setTextColor(AppTheme.muted(activity));
    parent.addView(caption);
    EditText input = new EditText(activity);
    input.setText(value);
    input.setTextSize(15);
    input.setTextColor(AppTheme.ink(activity));
    input.setHintTextColor(AppTheme.muted(activity));
    input.setPadding(dp(12), dp(10), dp(12), dp(10));
    AppTheme.styleField(input);
    input.setInputType(type);
    // Phone fields get digit cleanup and validation. Phone and decimal fields are forced
    // left-to-right so that digits keep their order in a right-to-left layout.
    if (type == android.text.InputType.TYPE_CLASS_PHONE) configurePhone(input);
    input.setMinHeight(dp(48));
    if (type == android.text.InputType.TYPE_CLASS_PHONE
      || type == (android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
      input.setTextDirection(View.TEXT_DIRECTION_LTR);
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(0, 0, 0, dp(8));
    parent.addView(input, params);
    // Inputs created with a null key, such as item quantities, item prices and the custom reason,
    // stay out of fields, so capture() and remember() handle them separately.
    if (key != null) fields.put(key, input);
    return input;
  }

  private void configurePhone(EditText input) {
    input.setSingleLine(true);
    input.setTextDirection(View.TEXT_DIRECTION_LTR);
    input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    input.setHint(AppLanguage.translate(activity, "8 أرقام"));
    input.addTextChangedListener(new TextWatcher() {
      private boolean changing;
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable value) {
        // The flag stops the watcher from reacting to its own setText below, which would otherwise
        // call afterTextChanged again.
        if (changing) return;
        String raw = value.toString();
        String cleaned = PhoneNumbers.input(raw);
        if (!raw.equals(cleaned)) {
          changing = true;
          input.setText(cleaned);
          input.setSelection(cleaned.length());
          changing = false;
        }
        // Flags a first digit outside 2, 4, 5, 7 and 9 at once. The full validity check waits
        // until exactly 8 digits are present, so partial input is not flagged early.
        input.setError(!cleaned.isEmpty() && (!"24579".contains(cleaned.substring(0, 1))
            || cleaned.length() == 8 && !PhoneNumbers.valid(cleaned))
          ? AppLanguage.translate(activity,
            "رقم تونسي من 8 أرقام يبدأ بـ 2 أو 4 أو 5 أو 7 أو 9") : null);
        clearPhoneNotice();
      }
    });
    // Normalizes the initial value through the same cleanup. Since the watcher is already
    // attached, this also runs the validation on it.
    input.setText(PhoneNumbers.input(input.getText().toString()));
  }

  private void clearPhoneNotice() {
    EditText first = fields.get("phone");
    EditText second = fields.get("phone2");
    // The shared message is hidden only when it is the phone prompt, the main number is valid, and
    // the second number is empty or valid.
    if (message == null || first == null || second == null
      || !message.getText().toString().startsWith(AppLanguage.translate(activity, "أدخل رقم هاتف"))
      || !PhoneNumbers.valid(first.getText().toString())
      || second.getText().length() != 0 && !PhoneNumbers.valid(second.getText().toString())) return;
    message.setVisibility(View.GONE);
  }

  private boolean validPhones() {
    for (String key : new String[] { "phone", "phone2" }) {
      EditText field = fields.get(key);
      String value = field.getText().toString();
      // The second number is optional; only the main number must always be valid.
      if (key.equals("phone2") && value.isEmpty()) continue;
      if (!PhoneNumbers.valid(value)) {
        String notice = AppLanguage.translate(activity,
          "أدخل رقم هاتف تونسي صالحًا من 8 أرقام يبدأ بـ 2 أو 4 أو 5 أو 7 أو 9");
        field.setError(notice);
        field.requestFocus();
        error(notice);
        return false;
      }
    }
    return true;
  }

  private Switch toggleInto(LinearLayout parent, String label, boolean checked) {
    LinearLayout pill = row();
    pill.setPadding(dp(9), dp(6), dp(9), dp(6));
    pill.setBackground(AppTheme.shape(activity, AppTheme.soft(activity), 12));
    TextView caption = text(label, 12, true);
    caption.setMaxLines(2);
    pill.addView(caption, new LinearLayout.LayoutParams(0, -2, 1));
    Switch control = new Switch(activity);
    control.setContentDescription(label);
    control.setShowText(false);
    control.setSplitTrack(false);
    control.setText("");
    control.setPadding(dp(4), 0, 0, 0);
    control.setSwitchMinWidth(dp(38));
    control.setChecked(checked);
    GradientDrawable track = AppTheme.shape(activity, AppTheme.border(activity), 12);
    track.setSize(dp(38), dp(24));
    GradientDrawable thumb = AppTheme.shape(activity, -1, 11);
    thumb.setSize(dp(20), dp(20));
    control.setTrackDrawable(track);
    control.setThumbDrawable(thumb);
    control.setTrackTintList(new ColorStateList(new int[][] {
      new int[] { android.R.attr.state_checked }, new int[] {} },
      new int[] { AppTheme.accent(activity), AppTheme.border(activity) }));
    pill.addView(control, new LinearLayout.LayoutParams(dp(44), dp(44)));
    // Tapping anywhere on the pill or its caption flips the switch, giving a larger touch target
    // than the switch alone.
    pill.setOnClickListener(unused -> control.setChecked(!control.isChecked()));
    caption.setOnClickListener(unused -> control.setChecked(!control.isChecked()));
    LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(0, dp(64), 1);
    spacing.setMargins(dp(3), dp(6), dp(3), dp(10));
    parent.addView(pill, spacing);
    return control;
  }

  private EditText input(String key, String label, String value) { return inputInto(page, key, label, value, android.text.InputType.TYPE_CLASS_TEXT); }
  private Spinner spinner(String label, JSONArray values, String selected, boolean identified) {
    page.addView(text(label, 12, true));
    Spinner spinner = new Spinner(activity);
    ArrayList<String> names = new ArrayList<>();
    // Position 0 is the placeholder, so every real value sits one position later. pick() subtracts
    // that offset again.
    names.add("—");
    int selectedIndex = 0;
    for (int i = 0; i < values.length(); i++) {
      JSONObject item = values.optJSONObject(i);
      names.add(identified && item != null ? item.optString("name") : values.optString(i));
      String value = identified && item != null ? item.optString("id") : values.optString(i);
      // With several equal values, the last match wins. With no match, the placeholder stays
      // selected.
      if (value.equals(selected)) selectedIndex = i + 1;
    }
    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
    spinner.setSelection(selectedIndex);
    spinner.setBackground(AppTheme.shape(activity, AppTheme.surface(activity), 10));
    page.addView(spinner, new LinearLayout.LayoutParams(-1, dp(50)));
    return spinner;
  }
  private JSONArray choices(String key) { JSONArray array = options.optJSONArray(key); return array == null ? new JSONArray() : array; }
  /**
   * Returns "" for the placeholder. For example, position 3 yields the id of values[2] when
   * identified is true.
   */
  private String pick(Spinner spinner, JSONArray values, boolean identified) { int i = spinner.getSelectedItemPosition() - 1; if (i < 0) return ""; return identified ? values.optJSONObject(i).optString("id") : values.optString(i); }

  private void editor(JSONObject order) {
    if (order == null) return;
    // The order of the steps below matters. statusButtons, dateBox and attemptBox must exist
    // before status() toggles them, and restoreRaw() runs last so that it can overwrite the
    // initial values.
    rebuilding = true;
    current = order;
    editing = true;
    root(AppLanguage.translate(activity, "الطلب #") + order.optString("reference"));
    paymentNotice(page, order);
    page.addView(MobileUi.section(activity, AppLanguage.translate(activity, "معلومات الحريف")));
    input("customerName", AppLanguage.translate(activity, "اسم العميل"), order.optString("customerName"));
    LinearLayout phones = row();
    LinearLayout primaryColumn = new LinearLayout(activity), secondaryColumn = new LinearLayout(activity);
    primaryColumn.setOrientation(LinearLayout.VERTICAL);
    secondaryColumn.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams columnParameters = new LinearLayout.LayoutParams(0, -2, 1);
    columnParameters.setMargins(dp(3), 0, dp(3), 0);
    phones.addView(primaryColumn, columnParameters);
    phones.addView(secondaryColumn, new LinearLayout.LayoutParams(columnParameters));
    inputInto(primaryColumn, "phone", AppLanguage.translate(activity, "الهاتف"), localPhone(order.optString("phone")), android.text.InputType.TYPE_CLASS_PHONE);
    inputInto(secondaryColumn, "phone2", AppLanguage.translate(activity, "هاتف إضافي"), localPhone(order.optString("phone2")), android.text.InputType.TYPE_CLASS_PHONE);
    page.addView(phones);
    // The second-number call button appears only when the stored order has one. A number typed in
    // the editor must be saved first.
    if (!order.optString("phone2").isEmpty()) page.addView(button(AppLanguage.translate(activity, "☎ الاتصال بالهاتف الإضافي"), 0, () -> call(order, "secondary")));
    customerStatistics(page, order);
    page.addView(text(AppLanguage.translate(activity, "الولاية"), 12, true));
    region = new GovernoratePicker(activity, choices("governorates"), order.optString("governorate"));
    page.addView(region, new LinearLayout.LayoutParams(-1, dp(50)));
    EditText address = input("address", AppLanguage.translate(activity, "العنوان"), order.optString("address"));
    // Once typing pauses, ask the server for the governorate matching the address, unless the user picked one meanwhile.
    address.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {} @Override public void onTextChanged(CharSequence value, int start, int before, int count) { if (rebuilding) return; if (detectTask != null) handler.removeCallbacks(detectTask); String snapshot = value.toString(); int revision = region.userRevision(); detectTask = () -> {
      // Skipped when the editor closed, another order opened, or a request is running. Skipped
      // lookups are not retried.
      if (!editing || current != order || busy) return;
      JSONObject body = body("region"); try { body.put("address", snapshot); } catch (Exception ignored) {}
      // The detected governorate must match one of the options exactly. The +1 skips the picker's
      // placeholder entry.
      run(body, response -> { String detected = response.optString("governorate"); if (editing && current == order && snapshot.equals(address.getText().toString()) && region.userRevision() == revision && !detected.isEmpty() && !"null".equals(detected)) { JSONArray values = choices("governorates"); for (int i = 0; i < values.length(); i++) if (detected.equals(values.optString(i))) region.setSelection(i + 1); } });
    }; handler.postDelayed(detectTask, 650); } @Override public void afterTextChanged(Editable value) {} });
    courier = spinner(AppLanguage.translate(activity, "شركة التوصيل"), choices("couriers"), order.optString("courierId"), true);
    // The order's courier id may not be among the active couriers, in which case the spinner stays
    // on the placeholder. The warning tells the user to pick one before sending.
    if (order.optString("courierId").length() > 0 && !"null".equals(order.optString("courierId")) && pick(courier, choices("couriers"), true).isEmpty()) {
      page.addView(text(AppLanguage.translate(activity, "شركة الطلب الحالية غير مفعلة. اختر شركة مفعلة قبل الإرسال."), 12, false));
    }
    page.addView(text(AppLanguage.translate(activity, "المنتجات والأسعار"), 16, true));
    itemsBox = new LinearLayout(activity);
    itemsBox.setOrientation(LinearLayout.VERTICAL);
    page.addView(itemsBox);
    JSONArray products = order.optJSONArray("items");
    // Null entries in the items array are skipped.
    if (products != null) for (int i = 0; i < products.length(); i++) if (products.optJSONObject(i) != null) addItem(products.optJSONObject(i));
    page.addView(button(AppLanguage.translate(activity, "＋ إضافة منتج"), 0, () -> chooseProduct(null)));
    inputInto(page, "shipping", AppLanguage.translate(activity, "معلوم التوصيل · د.ت"), money(order.optInt("shipping")), android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    totalLabel = text("", 17, true);
    page.addView(totalLabel);
    // The shipping watcher is attached only after totalLabel exists, so each edit recomputes the
    // total from the current widgets.
    fields.get("shipping").addTextChangedListener(watcher(this::updateTotal));
    updateTotal();

    page.addView(text(AppLanguage.translate(activity, "نتيجة التأكيد"), 16, true));
    String[] statusCodes = { "CONFIRMED", "DEFERRED", "ATTEMPT", "REJECTED", "AUTO_CANCELLED" };
    String[] statusLabels = { AppLanguage.translate(activity, "مؤكد"), AppLanguage.translate(activity, "مؤجل"), AppLanguage.translate(activity, "محاولة اتصال"), AppLanguage.translate(activity, "مرفوض"), AppLanguage.translate(activity, "ملغى آليًا") };
    int[] statusColors = { 0xff00865e, 0xff245fd1, 0xffb96709, 0xffd32f46, 0xff765786 };
    // The five statuses are laid out two per row: two full rows and a last row with one button.
    for (int offset = 0; offset < statusCodes.length; offset += 2) {
      LinearLayout choices = row();
      for (int column = offset; column < Math.min(offset + 2, statusCodes.length); column++) {
        String code = statusCodes[column];
        Button choice = button(statusLabels[column], statusColors[column], () -> status(code, true));
        statusButtons.put(code, choice);
        addEqual(choices, choice);
      }
      page.addView(choices);
    }
    dateBox = new LinearLayout(activity);
    dateBox.setOrientation(LinearLayout.VERTICAL);
    deliveryDate = order.optString("deliveryDate");
    date = button(deliveryDateLabel(), 0, () -> {
      Calendar calendar = Calendar.getInstance();
      try {
        String[] dateParts = deliveryDate.split("-");
        // Parses a stored "yyyy-MM-dd" date into the picker; month values run from 0 in Calendar.
        // A malformed date leaves today's date.
        if (dateParts.length == 3) calendar.set(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]));
      } catch (Exception ignored) {}
      DatePickerDialog picker = new DatePickerDialog(activity,
        (view, year, month, day) -> {
          // Stores the chosen day in ISO form, e.g. year 2024, month index 2, day 5 becomes
          // "2024-03-05".
          deliveryDate = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
          date.setText(deliveryDateLabel());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));
      // One second before now, so that today remains selectable while earlier days are blocked.
      picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
      picker.show();
    });
    date.setTag("order-delivery-date-picker");
    dateBox.addView(date);
    page.addView(dateBox);
    attemptBox = new LinearLayout(activity);
    attemptBox.setOrientation(LinearLayout.VERTICAL);
    EditText attemptCount = inputInto(attemptBox, "attemptCount", AppLanguage.translate(activity, "عدد المحاولات"), String.valueOf(order.optInt("attemptCount")), android.text.InputType.TYPE_CLASS_NUMBER);
    attemptCount.setTag("order-attempt-count");
    attemptBox.setTag("order-attempt-details");
    attemptBox.addView(text(AppLanguage.translate(activity, "سبب المحاولة"), 12, true));
    attemptReason = new Spinner(activity);
    attemptReason.setTag("order-attempt-reason");
    attemptReason.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
      new String[] { AttemptReason.label("NO_ANSWER", AppLanguage.locale(activity, "ar")),
      AttemptReason.label("OFF", AppLanguage.locale(activity, "ar")),
      AttemptReason.label("OTHER_PERSON", AppLanguage.locale(activity, "ar")),
      AttemptReason.label("NO_COVERAGE", AppLanguage.locale(activity, "ar")),
      AttemptReason.label("OTHER", AppLanguage.locale(activity, "ar")) }));
    selectAttemptReason(order.optString("attemptReason"));
    attemptReason.setBackground(AppTheme.shape(activity, AppTheme.surface(activity), 10));
    attemptBox.addView(attemptReason, new LinearLayout.LayoutParams(-1, dp(50)));
    otherAttemptBox = new LinearLayout(activity);
    otherAttemptBox.setOrientation(LinearLayout.VERTICAL);
    otherAttemptReason = inputInto(otherAttemptBox, null, AppLanguage.translate(activity, "توضيح السبب · حتى 5 كلمات"),
      AttemptReason.custom(order.optString("attemptReason")), android.text.InputType.TYPE_CLASS_TEXT);
    otherAttemptReason.setTag("order-attempt-custom-reason");
    // The length filter caps the text at 100 characters; the five-word hint is not enforced here.
    otherAttemptReason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
    attemptBox.addView(otherAttemptBox);
    attemptReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View selected, int index, long id) { showOtherAttemptReason(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    showOtherAttemptReason();
    page.addView(attemptBox);
    // Applies the stored status without prefill, so opening an attempt order does not bump its
    // count.
    status(order.optString("status", "NEW"), false);

    input("note", AppLanguage.translate(activity, "ملاحظة العميل"), order.optString("note"));
    input("internalNote", AppLanguage.translate(activity, "ملاحظة داخلية"), order.optString("internalNote"));
    LinearLayout toggles = row();
    follow = toggleInto(toggles, AppLanguage.translate(activity, "تذكير بالمتابعة"), order.optBoolean("followUp"));
    exchange = toggleInto(toggles, AppLanguage.translate(activity, "طلب استبدال"), order.optBoolean("exchange"));
    page.addView(toggles);
    LinearLayout exchangeFields = new LinearLayout(activity);
    exchangeFields.setOrientation(LinearLayout.VERTICAL);
    inputInto(exchangeFields, "exchangeReference", AppLanguage.translate(activity, "مرجع الاستبدال"), order.optString("exchangeReference"), android.text.InputType.TYPE_CLASS_TEXT);
    inputInto(exchangeFields, "exchangeItems", AppLanguage.translate(activity, "المنتجات المراد استبدالها"), order.optString("exchangeItems"), android.text.InputType.TYPE_CLASS_TEXT);
    inputInto(exchangeFields, "exchangeQuantity", AppLanguage.translate(activity, "عدد منتجات الاستبدال"), String.valueOf(order.optInt("exchangeQuantity")), android.text.InputType.TYPE_CLASS_NUMBER);
    page.addView(exchangeFields);
    // Exchange fields are shown only while the exchange switch is on, but their values are still
    // captured and saved when hidden.
    Runnable updateExchangeVisibility = () -> exchangeFields.setVisibility(exchange.isChecked() ? View.VISIBLE : View.GONE);
    exchange.setOnCheckedChangeListener((button, checked) -> updateExchangeVisibility.run());
    updateExchangeVisibility.run();

    LinearLayout actions = row();
    addEqual(actions, button(AppLanguage.translate(activity, "☎ اتصال"), 0xff009b70, () -> call(order, "primary")));
    addEqual(actions, button(AppLanguage.translate(activity, "حفظ والمتابعة ›"), 0xff403ab8, () -> save(true)));
    bottom.addView(actions);
    LinearLayout secondaryActions = row();
    addEqual(secondaryActions, button(AppLanguage.translate(activity, "حفظ الطلب"), 0, () -> save(false)));
    addEqual(secondaryActions, button(AppLanguage.translate(activity, "قائمة الطلبات"), 0, () -> { remember(); render(queue); }));
    bottom.addView(secondaryActions);
    LinearLayout moveActions = row();
    addEqual(moveActions, button(AppLanguage.translate(activity, "‹ الطلب السابق"), 0, () -> navigate(-1)));
    addEqual(moveActions, button(AppLanguage.translate(activity, "الطلب التالي ›"), 0, () -> navigate(1)));
    bottom.addView(moveActions);
    // Puts back any stored raw draft whose revision still matches, then ends the rebuild so that
    // watchers and remember() react to real edits again.
    restoreRaw(order);
    rebuilding = false;
  }

  private String deliveryDateLabel() {
    return deliveryDate.isEmpty() ? AppLanguage.translate(activity, "اختيار تاريخ التوصيل")
      : "◷ " + WorkOrderTime.deferred(deliveryDate,
        AppLanguage.locale(activity, "ar"));
  }

  private void selectAttemptReason(String value) {
    attemptReason.setSelection(AttemptReason.index(value));
  }

  private void showOtherAttemptReason() {
    if (otherAttemptBox != null) {
      // Position 4 is the fifth adapter label, the OTHER reason, which alone reveals the free-text
      // box.
      otherAttemptBox.setVisibility(attemptReason.getSelectedItemPosition() == 4
        ? View.VISIBLE : View.GONE);
    }
  }

  private String selectedAttemptReason() {
    String code = attemptReasonValues[attemptReason.getSelectedItemPosition()];
    String custom = otherAttemptReason == null ? "" : otherAttemptReason.getText().toString().trim();
    // A custom text replaces the code only for OTHER. An empty custom text saves the plain "OTHER"
    // code.
    return "OTHER".equals(code) && !custom.isEmpty() ? custom : code;
  }

  private String statusIcon(String status) {
    switch (status) {
      case "CONFIRMED": return "check";
      case "DEFERRED": return "clock";
      case "ATTEMPT": return "phone";
      case "REJECTED": return "close";
      default: return "cancel";
    }
  }

  private int statusColor(String status) {
    switch (status) {
      case "CONFIRMED": return 0xff087d58;
      case "DEFERRED": return 0xff245ecb;
      case "ATTEMPT": return 0xffa85805;
      case "REJECTED": return 0xffbe2442;
      default: return 0xff765087;
    }
  }

  /**
   * An unknown status, including NEW, selects no button and is stored as "NEW".
   */
  private void status(String status, boolean prefill) { selectedStatus = statusButtons.containsKey(status) ? status : "NEW";
    for (Map.Entry<String, Button> item : statusButtons.entrySet()) {
      boolean selected = item.getKey().equals(selectedStatus);
      int base = statusColor(item.getKey());
      int foreground = selected ? 0xffffffff
        : AppTheme.night(activity) ? AppTheme.mix(base, 0xffffffff, .55f) : base;
      Button button = item.getValue();
      // The selected button is filled with its status color. Others get a faint tint of it,
      // stronger in night mode, and a thinner border.
      GradientDrawable fill = AppTheme.shape(activity, selected ? base
        : AppTheme.mix(AppTheme.surface(activity), base, AppTheme.night(activity) ? .12f : .04f), 12);
      fill.setStroke(dp(selected ? 2 : 1), selected ? base : AppTheme.mix(AppTheme.surface(activity), base, .35f));
      button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000),
        fill, AppTheme.shape(activity, 0xffffffff, 12)));
      button.setTextColor(foreground);
      button.setCompoundDrawablesRelativeWithIntrinsicBounds(
        AppIcons.draw(activity, statusIcon(item.getKey()), foreground), null, null, null);
      button.setCompoundDrawablePadding(dp(6));
      button.setSelected(selected);
    }
    dateBox.setVisibility("DEFERRED".equals(selectedStatus) ? View.VISIBLE : View.GONE);
    // On picking Attempt, the count becomes at least one more than the saved count, capped at 999.
    // For example, saved 2 with the field showing 2 gives 3; a field showing 5 keeps 5.
    if (prefill && "ATTEMPT".equals(selectedStatus)) fields.get("attemptCount").setText(String.valueOf(Math.min(999, Math.max(attemptNumber(), current.optInt("attemptCount") + 1))));
    attemptBox.setVisibility("ATTEMPT".equals(selectedStatus) ? View.VISIBLE : View.GONE);
  }
  /**
   * An empty or non-numeric count field falls back to the saved count.
   */
  private int attemptNumber() { try { return number(fields.get("attemptCount")); } catch (Exception ignored) { return current.optInt("attemptCount"); } }
  // Amounts are kept in millimes; 1000 millimes make one dinar.
  private String money(int millimes) { return String.format(Locale.ROOT, "%.3f", millimes / 1000.0); }
  private int number(EditText input) { return Integer.parseInt(input.getText().toString()); }
  /**
   * Accepts a comma or a dot as the decimal mark and rounds to whole millimes. For example, "7,5"
   * gives 7500 and "1.2345" gives 1235. Empty or invalid text throws.
   */
  private int amount(EditText input) { return (int) Math.round(Double.parseDouble(input.getText().toString().replace(',', '.')) * 1000); }
  /**
   * Fires on every text change, before the Editable settles. Actions must only read the widget
   * text.
   */
  private TextWatcher watcher(Runnable action) { return new TextWatcher() { @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {} @Override public void onTextChanged(CharSequence value, int start, int before, int count) { action.run(); } @Override public void afterTextChanged(Editable value) {} }; }

  private void addItem(JSONObject original) {
    ItemRow item = new ItemRow(original);
    items.add(item);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(0, dp(5), 0, dp(5));
    itemsBox.addView(item.box, params);
    updateTotal();
  }

  private void updateTotal() {
    if (totalLabel == null) return;
    try {
      // Uses long arithmetic so that many items cannot overflow. For example, shipping 7.000 plus
      // 2 × 12.500 gives 32000 millimes, shown as "32.000".
      long millimes = fields.containsKey("shipping") ? amount(fields.get("shipping")) : 0;
      for (ItemRow item : items) millimes += (long) number(item.qty) * amount(item.price);
      totalLabel.setText(AppLanguage.translate(activity, "الإجمالي · ") + String.format(Locale.ROOT, "%.3f", millimes / 1000.0) + AppLanguage.translate(activity, " د.ت"));
    } catch (Exception ignored) { totalLabel.setText(AppLanguage.translate(activity, "أكمل السعر والكمية لحساب الإجمالي")); }
  }

  private void chooseProduct(ItemRow target) {
    // The order is captured so that a pick arriving after the user moved to another order is
    // ignored.
    JSONObject targetOrder = current;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(16), dp(8), dp(16), dp(8));
    EditText query = new EditText(activity);
    query.setHint(AppLanguage.translate(activity, "ابحث باسم المنتج…"));
    query.setTextColor(AppTheme.ink(activity));
    query.setHintTextColor(AppTheme.muted(activity));
    query.setSingleLine(true);
    query.setBackground(AppTheme.shape(activity, AppTheme.surface(activity), 10));
    query.setPadding(dp(12), dp(10), dp(12), dp(10));
    content.addView(query, new LinearLayout.LayoutParams(-1, dp(50)));
    TextView result = text(AppLanguage.translate(activity, "جارٍ تحميل المنتجات…"), 13, false);
    content.addView(result);
    ListView list = new ListView(activity);
    content.addView(list, new LinearLayout.LayoutParams(-1, dp(280)));
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(AppLanguage.translate(activity, "اختيار المنتج")).setView(content)
      .setNegativeButton(AppLanguage.translate(activity, "إلغاء"), null).create();
    // One-element arrays give the lambdas shared mutable state: the closed flag, the latest
    // request number, the pending debounced search and the product list currently shown.
    boolean[] closed = { false };
    int[] requestId = { 0 };
    Runnable[] futureSearch = { null };
    JSONArray[] visibleProducts = { new JSONArray() };
    Runnable search = () -> {
      if (closed[0]) return;
      // Each search gets a new number. A reply is applied only if it is still the latest and the
      // query text has not changed since it was sent.
      int request = ++requestId[0];
      String value = query.getText().toString().trim();
      result.setText(AppLanguage.translate(activity, "جارٍ البحث…"));
      // The list is disabled while a search runs, so a tap cannot pick from results that belong to
      // an older query.
      list.setEnabled(false);
      network.execute(() -> {
        try {
          JSONObject body = body("options");
          body.put("query", value);
          JSONArray products = api.send(body).optJSONArray("products");
          activity.runOnUiThread(() -> {
            // The reply is dropped if the dialog closed, the activity is gone, or a newer search
            // or edit superseded it.
            if (closed[0] || activity.isDestroyed() || request != requestId[0]
              || !value.equals(query.getText().toString().trim())) return;
            visibleProducts[0] = products == null ? new JSONArray() : products;
            final ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < visibleProducts[0].length(); i++) {
              JSONObject item = visibleProducts[0].optJSONObject(i);
              if (item != null) {
                names.add(item.optString("name") + " · " + money(item.optInt("price"))
                  + AppLanguage.translate(activity, " د.ت"));
              }
            }
            list.setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, names) {
              @Override public View getView(int index, View view, ViewGroup parent) {
                TextView row = (TextView) super.getView(index, view, parent);
                row.setTextColor(AppTheme.ink(activity));
                row.setTextSize(15);
                return row;
              }
            });
            list.setEnabled(true);
            result.setText(names.isEmpty() ? AppLanguage.translate(activity,
              "لا توجد منتجات مطابقة")
              : names.size() + AppLanguage.translate(activity, " نتيجة · اختر المنتج"));
          });
        } catch (Exception error) {
          activity.runOnUiThread(() -> {
            if (closed[0] || request != requestId[0]) return;
            result.setText(AppLanguage.translate(activity,
              "تعذر البحث. تحقق من الاتصال وحاول مجددًا."));
            list.setEnabled(false);
          });
        }
      });
    };
    // Each query edit goes through queryChanged, which invalidates the running search and
    // schedules a new one.
    query.addTextChangedListener(watcher(new ChooseProductRunnable(this, requestId, list, futureSearch, search)));
    list.setOnItemClickListener((parent, view, index, id) -> {
      // The pick is ignored if the dialog closed, the editor left this order, or the row being
      // replaced has been deleted.
      if (closed[0] || !editing || current != targetOrder
        || target != null && !items.contains(target)) return;
      JSONObject product = visibleProducts[0].optJSONObject(index);
      if (product == null) return;
      try {
        // A new pick adds a row with quantity 1 at the catalog price. Replacing an existing row
        // keeps its quantity and resets its price text to the catalog price.
        if (target == null) addItem(new JSONObject().put("productId", product.getString("id")).put("name", product.getString("name")).put("price", product.getInt("price")).put("quantity", 1));
        else {
          target.original.put("productId", product.getString("id")).put("name", product.getString("name"));
          target.name.setText(product.getString("name"));
          target.price.setText(money(product.getInt("price")));
        }
        updateTotal();
        dialog.dismiss();
      } catch (Exception ignored) {}
    });
    // Closing the dialog, by cancel or by a pick, marks it closed, invalidates any reply in flight
    // and cancels the pending debounced search.
    dialog.setOnDismissListener(unused -> {
      closed[0] = true;
      requestId[0]++;
      Runnable previous = futureSearch[0];
      if (previous != null) handler.removeCallbacks(previous);
    });
    dialog.show();
    query.requestFocus();
    search.run();
  }

  /**
   * The product query's watcher, run through ChooseProductRunnable.
   */
  void queryChanged(int[] requestId, ListView list, Runnable[] futureSearch, Runnable search) {
    // Bumping the counter makes any search already in flight stale at once. The new search runs
    // 300 ms after the last keystroke, so typing "shoe" issues one request, not four.
    requestId[0]++;
    list.setEnabled(false);
    Runnable previous = futureSearch[0];
    if (previous != null) handler.removeCallbacks(previous);
    futureSearch[0] = search;
    handler.postDelayed(search, 300);
  }

  private String percent(JSONObject source, String key) {
    // A JSON null or missing rate shows "—". Otherwise one decimal place is used, e.g. 87.25
    // becomes "87.3%".
    if (source.isNull(key)) return "—";
    return String.format(Locale.ROOT, "%.1f%%", source.optDouble(key));
  }

  private void customerStatistics(LinearLayout parent, JSONObject order) {
    JSONObject statistics = order.optJSONObject("customerStatistics");
    if (statistics == null) return;
    LinearLayout strip = row();
    strip.setTag("customer-statistics");
    strip.setLayoutDirection(AppLanguage.rtl(activity) ? View.LAYOUT_DIRECTION_RTL
      : View.LAYOUT_DIRECTION_LTR);
    strip.setPadding(dp(6), dp(4), dp(6), dp(4));
    strip.setBackground(AppTheme.shape(activity, AppTheme.surface(activity), 14));
    LinearLayout.LayoutParams stripParameters = new LinearLayout.LayoutParams(-1, -2);
    stripParameters.setMargins(0, dp(4), 0, dp(6));
    parent.addView(strip, stripParameters);
    String[] labels = { AppLanguage.translate(activity, "التوصيل"), AppLanguage.translate(activity, "التأكيد"), AppLanguage.translate(activity, "الرد") };
    String[] tooltips = { AppLanguage.translate(activity, "استلام الطرود"), AppLanguage.translate(activity, "تأكيد الطلبات"), AppLanguage.translate(activity, "الإجابة على المكالمات") };
    String[] keys = { "deliveryRate", "confirmationRate", "answerRate" };
    int[] colors = { 0xff245ecb, 0xff087d58, 0xffbe2442 };
    for (int i = 0; i < labels.length; i++) {
      String value = percent(statistics, keys[i]);
      // The value is wrapped in Unicode directional isolate marks, so the percent figure keeps its
      // own direction inside right-to-left text.
      String label = AppLanguage.translate(activity, labels[i]) + " \u2066" + value + "\u2069";
      SpannableString display = new SpannableString(label);
      // Adding 2 skips the space and the opening isolate mark, so the color and bold spans cover
      // exactly the value.
      int prefix = AppLanguage.translate(activity, labels[i]).length() + 2;
      display.setSpan(new ForegroundColorSpan(AppTheme.night(activity)
        ? AppTheme.mix(colors[i], 0xffffffff, .55f) : colors[i]), prefix,
        prefix + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      display.setSpan(new StyleSpan(Typeface.BOLD), prefix,
        prefix + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView stat = text("", 12, false);
      stat.setText(display);
      stat.setSingleLine(true);
      stat.setHorizontallyScrolling(false);
      stat.setTextDirection(AppLanguage.rtl(activity) ? View.TEXT_DIRECTION_RTL
        : View.TEXT_DIRECTION_LTR);
      stat.setGravity(Gravity.CENTER);
      stat.setPadding(dp(2), 0, dp(2), 0);
      stat.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, TypedValue.COMPLEX_UNIT_SP);
      stat.setContentDescription(AppLanguage.translate(activity, tooltips[i]) + ": " + value);
      stat.setTooltipText(AppLanguage.translate(activity, tooltips[i]) + ": " + value);
      strip.addView(stat, new LinearLayout.LayoutParams(0, dp(44), 1));
    }
    ImageButton details = icon("info", AppLanguage.translate(activity, "تفاصيل الحريف"),
      () -> showCustomerDetails(statistics));
    details.setTooltipText(AppLanguage.translate(activity, "تفاصيل الحريف"));
    strip.addView(details, new LinearLayout.LayoutParams(dp(44), dp(44)));
  }

  private void showCustomerDetails(JSONObject statistics) {
    String message = AppLanguage.translate(activity, "استلام الطرود") + ": "
      + percent(statistics, "deliveryRate") + "\n"
      + AppLanguage.translate(activity, "تأكيد الطلبات") + ": "
      + percent(statistics, "confirmationRate") + "\n"
      + AppLanguage.translate(activity, "الإجابة على المكالمات") + ": "
      + percent(statistics, "answerRate");
    new AlertDialog.Builder(activity)
      .setTitle(AppLanguage.translate(activity, "تفاصيل الحريف"))
      .setMessage(message)
      .setPositiveButton(AppLanguage.translate(activity, "تم"), null)
      .show();
  }

  private JSONObject capture() throws Exception {
    // Starts from a copy of the current order, so unknown server fields pass through unchanged.
    // Every registered input then overwrites its key as a string.
    JSONObject value = new JSONObject(current.toString());
    for (Map.Entry<String, EditText> entry : fields.entrySet()) value.put(entry.getKey(), entry.getValue().getText().toString());
    // Typed values written after the loop replace the string copies. Shipping becomes millimes,
    // and the counts become integers. Unparsable numbers throw, which blocks saving and leaves
    // remember() with only the raw draft.
    value.put("status", selectedStatus).put("attemptReason",
        "ATTEMPT".equals(selectedStatus) ? selectedAttemptReason() : current.optString("attemptReason"))
      .put("governorate", choices("governorates").optString(region.getSelectedItemPosition() - 1, ""))
      .put("courierId", pick(courier, choices("couriers"), true)).put("deliveryDate", deliveryDate)
      .put("followUp", follow.isChecked()).put("exchange", exchange.isChecked())
      .put("shipping", amount(fields.get("shipping")))
      .put("attemptCount", number(fields.get("attemptCount")))
      .put("exchangeQuantity", number(fields.get("exchangeQuantity")));
    JSONArray itemsValue = new JSONArray();
    for (ItemRow item : items) {
      JSONObject itemValue = new JSONObject().put("productId", item.original.getString("productId"))
        .put("name", item.original.optString("name")).put("quantity", number(item.qty))
        .put("price", amount(item.price));
      // An item "id" is sent only for rows that came from the server. Rows added in the editor
      // carry just the product id.
      if (item.original.has("id")) itemValue.put("id", item.original.getString("id"));
      itemsValue.put(itemValue);
    }
    value.put("items", itemsValue);
    return value;
  }

  private void remember() {
    // Runs only in the editor and outside a rebuild, so that half-built widgets are never stored
    // as a draft.
    if (!editing || current == null || rebuilding) return;
    try {
      // The raw draft stores widget text and spinner positions as they are, so input that does not
      // parse yet, such as an empty price, still survives leaving the editor.
      JSONObject raw = new JSONObject().put("revision", current.optInt("revision"));
      JSONObject values = new JSONObject();
      for (Map.Entry<String, EditText> entry : fields.entrySet()) {
        values.put(entry.getKey(), entry.getValue().getText().toString());
      }
      raw.put("fields", values).put("status", selectedStatus)
          .put("attemptReason", selectedAttemptReason())
          .put("otherAttemptReason", otherAttemptReason.getText().toString())
          .put("region", region.getSelectedItemPosition())
          .put("courier", courier.getSelectedItemPosition()).put("date", deliveryDate)
          .put("follow", follow.isChecked()).put("exchange", exchange.isChecked());
      JSONArray savedItems = new JSONArray();
      for (ItemRow item : items) {
        savedItems.put(new JSONObject()
          .put("original", new JSONObject(item.original.toString()))
          .put("qty", item.qty.getText().toString())
          .put("price", item.price.getText().toString()));
      }
      raw.put("items", savedItems);
      rawDrafts.put(key(current), raw);
    } catch (Exception ignored) {}
    try {
      // The parsed draft is replaced only when capture() succeeds. With invalid numbers, the
      // previous parsed draft stays, or there is none.
      drafts.put(key(current), capture());
    } catch (Exception ignored) {}
  }

  private void restoreRaw(JSONObject order) {
    JSONObject raw = rawDrafts.get(key(order));
    if (raw == null) return;
    // A draft taken on another revision is not applied and not deleted. The user is told their
    // earlier edits were kept but not merged.
    if (raw.optInt("revision") != order.optInt("revision")) {
      error(AppLanguage.translate(activity, "تم تعديل الطلب من مكان آخر. المسودة السابقة محفوظة، ولن تُطبّق على النسخة الجديدة."));
      return;
    }
    JSONObject values = raw.optJSONObject("fields");
    if (values != null) {
      for (Map.Entry<String, EditText> entry : fields.entrySet()) {
        entry.getValue().setText(values.optString(entry.getKey()));
      }
    }
    // Positions are clamped in case the option lists shrank since the draft was stored.
    region.setSelection(Math.min(raw.optInt("region"), region.getCount() - 1));
    courier.setSelection(Math.min(raw.optInt("courier"), courier.getCount() - 1));
    deliveryDate = raw.optString("date");
    date.setText(deliveryDateLabel());
    follow.setChecked(raw.optBoolean("follow"));
    exchange.setChecked(raw.optBoolean("exchange"));
    selectAttemptReason(raw.optString("attemptReason"));
    otherAttemptReason.setText(raw.optString("otherAttemptReason",
      AttemptReason.custom(raw.optString("attemptReason"))));
    showOtherAttemptReason();
    status(raw.optString("status"), false);
    JSONArray savedItems = raw.optJSONArray("items");
    if (savedItems != null) {
      // Item rows are rebuilt from the draft, so rows added or deleted before leaving reappear as
      // they were, with their literal quantity and price text.
      items.clear();
      itemsBox.removeAllViews();
      for (int i = 0; i < savedItems.length(); i++) {
        JSONObject saved = savedItems.optJSONObject(i);
        if (saved != null && saved.optJSONObject("original") != null) {
          addItem(saved.optJSONObject("original"));
          ItemRow row = items.get(items.size() - 1);
          row.qty.setText(saved.optString("qty"));
          row.price.setText(saved.optString("price"));
        }
      }
    }
    updateTotal();
  }

  private JSONObject adjacent(int direction) {
    // Walks the raw queue array, not the filtered cards, finding the current order by key() and
    // returning its neighbor, or null at either end or when it is absent.
    JSONArray values = queue.optJSONArray("orders");
    if (values == null || current == null) return null;
    for (int i = 0; i < values.length(); i++) {
      if (key(values.optJSONObject(i)).equals(key(current))) {
        int target = i + direction;
        if (target < 0 || target >= values.length()) return null;
        return values.optJSONObject(target);
      }
    }
    return null;
  }

  private void navigate(int direction) {
    JSONObject target = adjacent(direction);
    if (target == null) {
      Toast.makeText(activity, AppLanguage.translate(activity,
        direction > 0 ? "هذا آخر طلب في القائمة الحالية" : "هذا أول طلب"), Toast.LENGTH_SHORT).show();
      return;
    }
    open(target);
  }

  private void save(boolean moveNext) {
    if (!validPhones()) return;
    try {
      JSONObject payload = capture();
      // The next order is taken before saving, because a successful save may replace queue and the
      // saved order may no longer be in it.
      JSONObject next = adjacent(1);
      String saved = key(current);
      payload.put("action", "save");
      // Display-only fields (reference, customer statistics and item names) are removed from the
      // payload before sending.
      payload.remove("reference");
      payload.remove("customerStatistics");
      JSONArray cleanItems = payload.getJSONArray("items");
      for (int i = 0; i < cleanItems.length(); i++) cleanItems.getJSONObject(i).remove("name");
      // An empty courier selection is sent as JSON null rather than an empty string.
      if (payload.optString("courierId").isEmpty()) payload.put("courierId", JSONObject.NULL);
      run(payload, response -> {
        drafts.remove(saved);
        rawDrafts.remove(saved);
        // Drafts for the saved order are dropped only on success. A failed save keeps them, and
        // the error is shown.
        if (response.optJSONObject("queue") != null) queue = response.optJSONObject("queue");
        Toast.makeText(activity, response.optString("uploadWarning").isEmpty()
          ? AppLanguage.translate(activity, "تم حفظ الطلب")
          : QueueWords.text(AppLanguage.locale(activity, "ar"),
            "حُفظ التأكيد لكن الإرسال لشركة التوصيل يحتاج مراجعة من لوحة التحكم.",
            "Confirmation enregistrée. Vérifiez l’envoi au transporteur depuis le tableau de bord.",
            "Confirmation saved. Review the courier upload from the dashboard."),
          Toast.LENGTH_LONG).show();
        editing = false;
        current = null;
        signature = "";
        // "Save and next" opens the neighbor found before the save. Otherwise, or at the end of
        // the list, the loading view shows and a fresh list is fetched.
        if (moveNext && next != null) open(next);
        else {
          render(new JSONObject());
          network.execute(this::refresh);
        }
      });
    } catch (Exception error) {
      error(AppLanguage.translate(activity, "راجع الكمية والسعر وعدد المحاولات قبل الحفظ."));
    }
  }

  /**
   * One product line in the editor. original keeps the server item, or the picked product, and is
   * updated in place when the product is replaced.
   */
  private final class ItemRow {
    JSONObject original;
    LinearLayout box;
    Button name;
    EditText qty, price;

    ItemRow(JSONObject original) {
      this.original = original;
      box = new LinearLayout(activity);
      box.setOrientation(LinearLayout.VERTICAL);
      box.setPadding(dp(10), dp(8), dp(10), dp(8));
      box.setBackground(AppTheme.shape(activity, AppTheme.surface(activity), 12));
      LinearLayout top = row();
      name = button(original.optString("name", AppLanguage.translate(activity, "اختيار المنتج")), 0,
        () -> chooseProduct(this));
      top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
      // Deleting removes the row from items and from the layout, so neither the total nor
      // capture() sees it again.
      ImageButton delete = icon("close", AppLanguage.translate(activity, "حذف المنتج"), () -> { items.remove(this);
        itemsBox.removeView(box);
        updateTotal(); });
      LinearLayout.LayoutParams deleteParameters = new LinearLayout.LayoutParams(dp(44), dp(44));
      deleteParameters.setMargins(dp(8), 0, dp(8), 0);
      top.addView(delete, deleteParameters);
      box.addView(top);
      LinearLayout detail = row();
      LinearLayout quantityColumn = new LinearLayout(activity), priceColumn = new LinearLayout(activity);
      quantityColumn.setOrientation(LinearLayout.VERTICAL);
      priceColumn.setOrientation(LinearLayout.VERTICAL);
      detail.addView(quantityColumn, new LinearLayout.LayoutParams(0, -2, 1));
      detail.addView(priceColumn, new LinearLayout.LayoutParams(0, -2, 1));
      // A missing quantity defaults to 1, and the price is shown in dinars with three decimals.
      qty = inputInto(quantityColumn, null, AppLanguage.translate(activity, "الكمية"), String.valueOf(original.optInt("quantity", 1)), android.text.InputType.TYPE_CLASS_NUMBER);
      price = inputInto(priceColumn, null, AppLanguage.translate(activity, "السعر · د.ت"), money(original.optInt("price")), android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
      box.addView(detail);
      qty.addTextChangedListener(watcher(() -> updateTotal()));
      price.addTextChangedListener(watcher(() -> updateTotal()));
    }
  }
}
