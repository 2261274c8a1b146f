/*
 * Shows an address list: onLoader fills a ListView with five rows from a fixed-count adapter, then
 * wires the add button. The add button opens ToolActivityNewAddress for a result with request code
 * 101. Tapping any row sets this activity's result code to 100 with no data, and the caller
 * receives that code when this screen closes.
 */
package cn.jaldator.music.Tools;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.R;

//地址列表
public class ToolActivityAddress extends BasicActivity {

    private ListView listView_address;
    /**
     * Result code handed back to the caller when a row is tapped.
     */
    private final int select_code = 100;
    /**
     * Request code passed to startActivityForResult when the new-address screen is opened.
     */
    private final int add_code = 101;

    @Override
    public int getLayout() {
        return R.layout.tooladdress_main_view;
    }

    @Override
    public TopWidget getTopWidget() {
        TopWidget topWidget = new TopWidget(thisActivity);
        topWidget.hideEdit();
        topWidget.setTitle("地址列表");
        return topWidget;
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onLoader() {
        initAddressList();
        bindAddButton();
    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    private void bindAddButton() {
        ((Button) thisActivity.findViewById(R.id.button_add)).setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                thisActivity.startActivityForResult(new Intent(thisActivity, ToolActivityNewAddress.class),
                        add_code);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == add_code) {
            AppUtils.showToast(thisActivity, "刷新。。。");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initAddressList() {
        listView_address = (ListView) thisActivity.findViewById(R.id.address_listview);
        listView_address.setDividerHeight(0);
        listView_address.setAdapter(new AddressAdapter());
        // Runs after setAdapter, so the adapter is already in place when it is called.
        ToolActivityTaoBaoIndex.fitListViewHeight(listView_address);
        listView_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setResult does not close the screen, so the caller gets code 100 only once this
                // activity finishes, and no Intent data says which row was tapped.
                thisActivity.setResult(select_code, null);
            }
        });
    }

    /**
     * Every row uses the same tool_address_list_item layout: the count is fixed at 5, items are
     * null and ids are 0, so nothing tells one position from another.
     */
    private class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            // Inflates a fresh row on each call and does not reuse the recycled view arg1.
            return LayoutInflater.from(thisActivity).inflate(R.layout.tool_address_list_item, null);
        }

    }
}
