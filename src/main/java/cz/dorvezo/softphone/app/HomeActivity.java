/*
 * Builds one tab per Tab value in enum order and shows the selected tab's title as placeholder
 * content. Each intent, the first one in onCreate and later ones in onNewIntent, goes through
 * handleIntent. handleIntent first picks a tab from the action and then handles the data URI, so a
 * tel: URI always ends on the dialer. showTab relies on a tab's position equalling its enum
 * ordinal.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

/**
 * The main screen: one tab per {@link Tab}. It opens the tab an intent asks for
 * ("cz.dorvezo.softphone.SHOW_TAB" with the tag in "cz.dorvezo.softphone.TAB_ID", missed calls,
 * messages), shows a tel: number in the dialer and passes any other data URI on as a URL command.
 */
public class HomeActivity extends SoftphoneActivity {

    private TabLayout mTabs;
    private TextView mContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        mTabs = findViewById(R.id.home_tabs);
        mContent = findViewById(R.id.home_content);
        // Each tab's tag is its Tab value, and tabs are added in values() order, so position and
        // ordinal agree.
        for (Tab tab : Tab.values())
            mTabs.addTab(mTabs.newTab().setText(tab.title).setTag(tab));
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The content is only a placeholder that shows the selected tab's title.
                mContent.setText(((Tab) tab.getTag()).title);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Set directly because the first tab added is already selected before the listener is
        // attached, so the listener does not report it.
        mContent.setText(Tab.values()[0].title);
        // A recreated screen has handled its intent already.
        if (savedInstanceState == null)
            handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent() calls see this intent rather than the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("cz.dorvezo.softphone.SHOW_TAB".equals(action)) {
            // A tag that gives no tab leaves the selection unchanged, since showTab ignores null.
            showTab(Tab.getTabByTag(intent.getStringExtra("cz.dorvezo.softphone.TAB_ID")));
        } else if ("cz.dorvezo.softphone.MISSED_CALL".equals(action)) {
            // The missed calls are seen now; the notification goes with the count.
            showTab(Tab.HISTORY);
            // Resetting the count to 0 marks the missed calls as seen.
            SoftphoneGuiContext.instance().missedCount.set(0);
        } else if ("cz.dorvezo.softphone.MESSAGE".equals(action)) {
            showTab(Tab.MESSAGES);
        }
        Uri data = intent.getData();
        // Data is handled after the action, so a tel: URI moves the selection to the dialer even
        // when the action chose another tab.
        if (data != null && "tel".equals(data.getScheme())) {
            // A number to dial (a caught native call) opens in the dialer.
            showTab(Tab.DIALER);
            // The scheme-specific part is the number, e.g. "tel:+420123" shows "+420123".
            mContent.setText(data.getSchemeSpecificPart());
        } else if (data != null) {
            // Every other scheme is passed to the URL command processor.
            SoftphoneApplication.instance().getUrlCommandProcessor().processCommandUri(data);
        }
    }

    private void showTab(@Nullable Tab tab) {
        // getTabAt(ordinal) finds the right tab only while tabs stay in values() order.
        if (tab != null)
            mTabs.selectTab(mTabs.getTabAt(tab.ordinal()));
    }
}
