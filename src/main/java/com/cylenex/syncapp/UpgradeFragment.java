/*
 * Shows the three upgrades, no ads, pro and ultimate, as a list between an intro header and a
 * footer with a more-info link, marking owned items and showing store prices. onActivityCreated
 * takes the billing helper from the hosting BaseActivity and registers as its listener. It then
 * builds the list and fills it; each later product update from billing fills it again. Tapping an
 * item not yet owned starts a purchase through that same helper. An options menu with a sync item
 * appears only when the arguments ask for it, and EventBus sync state events refresh that item
 * while the view exists.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import common.tools.util.ProductDetails;

import com.crashlytics.android.Crashlytics;
import com.cylenex.drivesync.R;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.HelpLinks;
import com.cylenex.autosync.app.LicenseManager;
import com.cylenex.autosync.app.SyncMenuHelper;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.util.HeaderFooterAdapter;
import com.squareup.phrase.Phrase;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tt.AppLog;

public class UpgradeFragment extends Fragment implements SyncActivityConfig.BillingListener {
    @BindView(R.id.upgradeItemRecyclerView)
    RecyclerView mUpgradeItemRecyclerView;

    private Unbinder unbinder;
    private boolean menuEnabled;
    private MenuItem syncMenuItem;
    private SyncActivityConfig billing;

    private UpgradeItemAdapter itemAdapter;

    /**
     * Setup Billing Client
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Activity activity = getActivity();
        super.onActivityCreated(savedInstanceState);
        BaseActivity baseActivity = (BaseActivity) activity;
        // The host must be a BaseActivity whose billing helper is a SyncActivityConfig, or these
        // casts throw.
        billing = (SyncActivityConfig) baseActivity.getBillingHelper();
        billing.setBillingListener(this);
        // setupList must come before refreshUpgradeItems, which reads itemAdapter; it also needs
        // the RecyclerView already bound in onCreateView.
        setupList();
        refreshUpgradeItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // The menu stays off unless the "showMenu" argument is true; missing arguments count as
        // false.
        menuEnabled = args != null && args.getBoolean("showMenu", false);

        // A retained instance keeps fields such as billing and menuEnabled across configuration
        // changes, while the view is still rebuilt each time.
        setRetainInstance(true);
        setHasOptionsMenu(menuEnabled);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (menuEnabled) {
            inflater.inflate(R.menu.ttx_upgrade_menu, menu);
            // syncMenuItem stays null when the menu is disabled, which onSyncStateChanged checks
            // before using it.
            syncMenuItem = menu.findItem(R.id.syncMenu);
            SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);
        unbinder = ButterKnife.bind(this, view);

        // EventBus throws if the same subscriber registers twice, so a repeat registration is
        // reported to Crashlytics as a non-fatal exception and skipped.
        if (EventBus.getDefault().isRegistered(this)) {
            Crashlytics.logException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so events stop once the views are gone.
        EventBus.getDefault().unregister(this);

        unbinder.unbind();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncState state) {
        if (syncMenuItem != null) {
            SyncMenuHelper.updateSyncMenuItem(syncMenuItem);
        }
    }

    @Override
    public void onProductsUpdated(List<ProductDetails> skuDetails) {
        // The passed list is ignored; prices are read again from billing by product id.
        refreshUpgradeItems();
    }

    /**
     * Item order is a contract: refreshUpgradeItems addresses rows by index, 0 no ads, 1 pro, 2
     * ultimate.
     */
    void setupList() {
        final ArrayList<UpgradeItem> items = new ArrayList<>();

        // "No ads" item
        items.add(new UpgradeItem("noads",
                getString(R.string.label_upgrade_noads),
                getString(R.string.message_upgrade_noads)));

        // "Pro" item
        String message = Phrase.from(requireContext(), R.string.message_upgrade_pro)
                .put("cloud_name", getString(R.string.cloud_name))
                .format().toString();
        items.add(new UpgradeItem("pro",
                getString(R.string.label_upgrade_pro),
                message));

        // "Ultimate" item
        message = Phrase.from(requireContext(), R.string.message_upgrade_ultimate)
                .put("app_name_pro", getString(R.string.app_name_pro))
                .put("cloud_name", getString(R.string.cloud_name))
                .format().toString();
        items.add(new UpgradeItem("ultimate",
                getString(R.string.label_upgrade_ultimate), message));

        mUpgradeItemRecyclerView.setLayoutManager(new LinearLayoutManager(mUpgradeItemRecyclerView.getContext()));
        itemAdapter = new UpgradeItemAdapter(items);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView headerView = (TextView) inflater.inflate(R.layout.fragment_upgrade_header, mUpgradeItemRecyclerView, false);
        headerView.setText(Phrase.from(requireContext(), R.string.message_upgrade_intro)
                .put("app_name", getString(R.string.app_name))
                .format());
        View footerView = inflater.inflate(R.layout.fragment_upgrade_footer, mUpgradeItemRecyclerView, false);
        TextView moreInfoLinkView = (TextView) footerView.findViewById(R.id.upgradeMoreInfoLink);
        // The link is built as an HTML anchor to the upgrades page; LinkMovementMethod makes it
        // respond to taps inside the TextView.
        moreInfoLinkView.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
                HelpLinks.upgradesPageUrl(), getString(R.string.label_upgrade_more_info))));
        moreInfoLinkView.setMovementMethod(LinkMovementMethod.getInstance());

        // The wrapper adds the header and footer rows around the item rows; the RecyclerView gets
        // the wrapper, not itemAdapter.
        HeaderFooterAdapter adapterWrapper = new HeaderFooterAdapter(itemAdapter, headerView, footerView);
        mUpgradeItemRecyclerView.setAdapter(adapterWrapper);
    }


    /**
     * The tiers nest, so the purchased flags follow them. Ultimate marks all three rows, licensed
     * marks the first two, and no ads marks only the first. For example, a licensed user who is
     * not ultimate sees rows 0 and 1 marked, and row 2 stays open for purchase.
     */
    private void refreshUpgradeItems() {
        LicenseManager license = LicenseManager.getInstance();
        if (license.isUltimate()) {
            itemAdapter.getItem(0).purchased = true;
            itemAdapter.getItem(1).purchased = true;
            itemAdapter.getItem(2).purchased = true;
        } else if (license.isLicensed()) {
            itemAdapter.getItem(0).purchased = true;
            itemAdapter.getItem(1).purchased = true;
        } else if (license.isNoAds()) {
            itemAdapter.getItem(0).purchased = true;
        }

        ProductDetails pd = billing.getProductDetails("noads");
        // The price stays null while billing has no details for the product, and the row then
        // shows a blank price.
        if (pd != null) {
            itemAdapter.getItem(0).price = pd.getPrice();
        }

        pd = billing.getProductDetails("pro");
        if (pd != null) {
            itemAdapter.getItem(1).price = pd.getPrice();
        }

        // Licensed users are offered the "ultimate_pro" product instead, and item 2's productId is
        // replaced by whichever product was found, so a tap buys that one.
        pd = billing.getProductDetails(license.isLicensed() ? "ultimate_pro" : "ultimate");
        if (pd != null) {
            UpgradeItem item = itemAdapter.getItem(2);
            item.productId = pd.getProductId();
            item.price = pd.getPrice();

            // For licensed users, the discount message quotes the regular "ultimate" price; it is
            // set only when that product's details are also known.
            if (license.isLicensed()) {
                pd = billing.getProductDetails("ultimate");
                if (pd != null) {
                    item.discountMessage = Phrase.from(requireContext(), R.string.message_discount_for_paid_users)
                            .put("price", pd.getPrice())
                            .format().toString();
                }
            }
        }

        // One full change notification redraws every row with the updated flags and prices.
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Mutable row model: purchased, price and discountMessage are filled in later by
     * refreshUpgradeItems, and productId may be replaced there.
     */
    private static class UpgradeItem {
        boolean purchased;
        String productId;
        String title;
        String description;
        String price;
        String discountMessage;

        UpgradeItem(String skuId, String title, String description) {
            this.productId = skuId;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * A non-static inner class, so its rows can reach the fragment's billing helper when clicked.
     */
    class UpgradeItemAdapter extends RecyclerView.Adapter {
        private ArrayList<UpgradeItem> items;

        UpgradeItemAdapter(ArrayList<UpgradeItem> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.fragment_upgrade_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder itemViewHolder = (ViewHolder) holder;
            // The position indexes the items list directly.
            itemViewHolder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        UpgradeItem getItem(int index) {
            return items.get(index);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.itemTitle)
            TextView mItemTitle;
            @BindView(R.id.itemDescrition)
            TextView mItemDescription;
            @BindView(R.id.itemIcon)
            ImageView mItemIcon;
            @BindView(R.id.itemPrice)
            TextView mItemPrice;
            @BindView(R.id.itemDiscountMessage)
            TextView mItemDiscountMessage;

            UpgradeItem item;

            ViewHolder(View view) {
                super(view);
                // Fills the @BindView fields through the matching ViewBinding class; a missing
                // view throws.
                ButterKnife.bind(this, view);
            }

            void bind(final UpgradeItem item) {
                // Stored because the click listener reads the item through ViewHolder.this, so it
                // always uses the item currently bound to this recycled holder.
                this.item = item;

                mItemTitle.setText(item.title);
                mItemDescription.setText(item.description);
                int iconId = item.purchased ? R.drawable.ic_upgrade_item_check : R.drawable.ic_upgrade_item_add;
                mItemIcon.setImageDrawable(ContextCompat.getDrawable(mItemIcon.getContext(), iconId));

                // Holders are recycled, so a purchased row must drop any listener it kept from an
                // earlier, unpurchased item.
                if (item.purchased) {
                    // Not clickable
                    itemView.setOnClickListener(null);
                } else {
                    // Clickable, starts in-app purchase flow when clicked
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppLog.debug("Start in-app purchase flow for {}", ViewHolder.this.item.productId);
                            // Uses the row's current productId, which for the ultimate row may be
                            // "ultimate_pro".
                            billing.startPurchase(ViewHolder.this.item.productId);
                        }
                    });
                }

                // Three cases: purchased shows the purchased label and hides the discount; a known
                // price shows it, plus the discount only if one is set; an unknown price leaves
                // both blank.
                if (item.purchased) {
                    // Show that the item is purchased
                    mItemPrice.setText(R.string.label_iap_purchased);
                    mItemDiscountMessage.setText(null);
                    mItemDiscountMessage.setVisibility(View.GONE);
                } else if (item.price != null) {
                    // Show the item price
                    mItemPrice.setText(item.price);
                    mItemDiscountMessage.setText(item.discountMessage);
                    mItemDiscountMessage.setVisibility(item.discountMessage == null ? View.GONE : View.VISIBLE);
                } else {
                    // Price not known yet
                    mItemPrice.setText(null);
                    mItemDiscountMessage.setText(null);
                    mItemDiscountMessage.setVisibility(View.GONE);
                }
            }
        }
    }

}
