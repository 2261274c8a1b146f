/*
 * Lets the user choose which forum modules are selected. One grid shows the selected modules and
 * another shows the hidden ones, and tapping moves a module between them. onCreate loads three
 * JSON arrays from the preference store: the selected list (or the default list when the stored
 * value is "none"), the default list and the hidden list. It then drops from the hidden list any
 * module whose f_id is already selected. The two adapters read the selectedModules and allModules
 * fields directly, so each click handler rebuilds those arrays and then notifies the matching
 * adapter, and onPause writes both arrays back to the store.
 */
package cn.jaldator.music.BBS;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jaldator.customview.TopWidget;
import cn.jaldator.framework.activity.BasicActivity;
import cn.jaldator.framework.library.data.UserDataStore;
import cn.jaldator.framework.library.utils.AppUtils;
import cn.jaldator.framework.library.utils.BackButtonBinder;
import cn.jaldator.music.MusicApplication;
import cn.jaldator.music.R;
import cn.jaldator.music.index.BBSNewIndexFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements TopWidget.BackClickListener so the title bar's back control reaches onBackClick.
 */
public class BBSAddModuleActivity extends BasicActivity implements TopWidget.BackClickListener {


    private GridView selectedGrid;
    private GridView allGrid;

    /**
     * Modules shown in the upper grid, in display order; modules moved from the hidden grid are
     * appended at the end.
     */
    private JSONArray selectedModules;
    /**
     * Scratch array the delete handler fills with every selected module except the removed one,
     * before it is copied back into selectedModules.
     */
    private JSONArray keptModules;
    /**
     * Modules shown in the hidden grid; it is replaced by a fresh array when a module is taken
     * out, and appended to when one is put back.
     */
    private JSONArray allModules;
    /**
     * Scratch array holding the hidden modules that survive a filter or a tap, copied back into
     * allModules afterwards.
     */
    private JSONArray remainingModules;

    private UserDataStore storage;
    /**
     * Set by the delete handler when the removed module's f_id is already in allModules, so the
     * module is not added there twice.
     */
    private boolean alreadyAdded;
    /**
     * Modules whose f_id can never be removed from the selected list; stays null if the stored
     * default JSON fails to parse.
     */
    private JSONArray defaultModules;
    AllModuleAdapter allAdapter;
    SelectedModuleAdapter selectedAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = MusicApplication.getInstance().getPrefStore(this);
        final String selectedModulesJson = storage.getString("pLikeModule");
        String defaultModulesJson = storage.getString("defaultmodule");
        try {

            defaultModules=new JSONArray(defaultModulesJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String hidemodule = storage
                .getString("hidemodule");
        // The literal "none" marks that no selection was stored yet, so the default list becomes
        // the starting selection.
        if (selectedModulesJson.equals("none")){
            try {

                // Parsed a second time rather than shared with defaultModules, so appending to the
                // selection does not change the default list.
                selectedModules=new JSONArray(defaultModulesJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            try
            {
                selectedModules = new JSONArray(
                        selectedModulesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // A null or "none" hidden value leaves allModules null here, and it is replaced by an
        // empty array below.
        if (hidemodule!=null&&!hidemodule.equals("none")){

            try {
                allModules=new JSONArray(hidemodule);
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        remainingModules =new JSONArray();
        // Any parse failure above leaves these null; empty arrays let the filter loop and the
        // adapters run with zero items.
        if (allModules==null){
            allModules=new JSONArray();
        }
        if (selectedModules==null){
            selectedModules=new JSONArray();
        }

        // keep only the hidden modules that are not already selected
        int j=0;
        // For hidden [A, B, C] and selected [B], compared by f_id, remainingModules becomes [A,
        // C]; a comparison that throws counts as no match.
        for (int i = 0; i < allModules.length();i++){
           boolean isfind =false;
           for(int m = 0 ; m < selectedModules.length(); m ++){
                try {
                    if (allModules.getJSONObject(i).getString("f_id").equals(selectedModules.getJSONObject(m).getString("f_id"))){
                            isfind=true;
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (!isfind){
                try {

                    // j counts kept entries, so put(j, ...) appends at the next free index.
                    remainingModules.put(j,allModules.getJSONObject(i));
                    j++;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        // The filtered result is copied into a fresh allModules so the array the lower adapter
        // reads holds only unselected modules.
        allModules=new JSONArray();
        for (int i = 0 ; i < remainingModules.length(); i ++){
            try {
                allModules.put(i,remainingModules.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        selectedGrid = (GridView) findViewById(R.id.hasadd_grid);
        // A transparent ColorDrawable as selector means tapping a cell shows no highlight.
        selectedGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));


        selectedAdapter = new SelectedModuleAdapter();
        selectedGrid.setAdapter(selectedAdapter);


        // Taps on a selected cell do nothing; removal goes through each cell's delete icon.
        selectedGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });

        allGrid = (GridView) findViewById(R.id.all_grid);
        allGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

        allAdapter = new AllModuleAdapter();
        allGrid.setAdapter(allAdapter);

        // move the tapped module from the hidden list to the selected list
        allGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Walks allModules once, copying every index except position into remainingModules
                // and appending the entry at position to selectedModules. With allModules [A, B,
                // C] and position 1, selectedModules gains B and allModules becomes [A, C].
                int k = 0;
                remainingModules = new JSONArray();
                for (int i = 0; i < allModules.length(); i++) {
                    if (i != position) {
                        try {
                            remainingModules.put(k, allModules.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        k++;
                    }else{

                        try {
                            selectedModules.put(selectedModules.length(), allModules.get(i));

                            selectedAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
                // The loop reads the old array by index, so the rebuilt list is swapped in only
                // after that walk ends.
                allModules = new JSONArray();
                for (int i = 0; i < remainingModules.length(); i++) {
                    try {
                        allModules.put(i, remainingModules.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // selectedAdapter was already notified inside the loop; this call redraws the
                // hidden grid.
                allAdapter.notifyDataSetChanged();


            }
        });
    }

    @Override
    public BackButtonBinder getPublicWidgets() {
        return null;
    }

    @Override
    public TopWidget getTopWidget() {
        // The title bar shows the title with its edit control hidden and routes its back control
        // to onBackClick.
        TopWidget widget = new TopWidget(this);
        widget.hideEdit();
        widget.setTitle("添加");
        widget.setListener(this);
        return widget;
    }

    @Override
    public int getLayout() {
        return R.layout.bbs_add;
    }

    @Override
    public void onLoader() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean isUseAccount() {
        return false;
    }

    /**
     * Feeds the upper grid straight from the selectedModules field, so replacing that field and
     * calling notifyDataSetChanged is enough to redraw it.
     */
    class SelectedModuleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selectedModules.length();
        }

        @Override
        public Object getItem(int position) {
            Object obj = null;
            try {
                obj = selectedModules.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is not reused, so each cell
            // gets its own delete listener bound to its own position.
            View view = LayoutInflater.from(thisActivity).inflate(
                    R.layout.bbs_griditem_add, null);
            final TextView tv_add_title = (TextView) view.findViewById(R.id.tv_add_title);
            ImageView img_icon = (ImageView) view.findViewById(R.id.img_icon);
            ImageView img_delete = (ImageView) view.findViewById(R.id.img_delete);
            try {
                tv_add_title.setText
                        (selectedModules.getJSONObject(position).getString("f_description"));
                String picUrl = selectedModules.getJSONObject(position).getString("f_picurl");
                // An empty f_picurl shows no_pic. Otherwise a drawable named "bbs_" plus the f_id
                // is tried first, and the image is fetched from f_picurl only when that lookup
                // returns null.
                if (picUrl.length() != 0) {


                    final Drawable drawable = AppUtils.getDrawableByName(thisActivity,"bbs_"+selectedModules.getJSONObject(position).optString("f_id"));

                    if (drawable!=null){
                        img_icon.setImageDrawable(drawable);
                    }else{
                        AppUtils.loadImage(picUrl, img_icon, null, 0);
                    }


                } else {
                    img_icon.setImageResource(R.drawable.no_pic);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // move the module back to the hidden list unless it is a default module
            img_delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // With selected [X, Y, Z] and a delete on Y that is not a default module,
                    // keptModules becomes [X, Z]. Y is then appended to allModules unless an entry
                    // with its f_id is already there.
                    keptModules = new JSONArray();

                    int j = 0;

                    for(int i = 0 ;i < selectedModules.length(); i++){
                        for (int m = 0; m < defaultModules.length(); m ++){
                            try {

                                // This check depends only on position, not on i. For a default
                                // module it fires on the first pass and returns before
                                // keptModules or allModules is touched, so the toast is the
                                // only effect.
                                if (defaultModules.getJSONObject(m).getString("f_id").equals(selectedModules.getJSONObject(position).getString("f_id"))){
                                    AppUtils.showToast(thisActivity,"默认的模块，不能修改！");
                                    return ;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        if (position != i) {
                            try {
                                keptModules.put(j, selectedModules.get(i));
                                j++;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                String itemId = selectedModules.getJSONObject(i).getString("f_id");
                                alreadyAdded = false;
                                // Scans the whole hidden list without breaking; any f_id match
                                // leaves alreadyAdded true.
                                for(int m = 0 ;m < allModules.length(); m ++){
                                    if (allModules.getJSONObject(m).getString("f_id").equals(itemId)){
                                        alreadyAdded=true;

                                    }
                                }
                                if (!alreadyAdded){
                                    allModules.put(allModules.length(), selectedModules.get(i));
                                    allAdapter.notifyDataSetChanged();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                    // selectedModules is swapped for a copy of keptModules only after the walk,
                    // since the loop above indexes into the old array.
                    selectedModules = new JSONArray();
                    for (int i = 0; i < keptModules.length(); i++) {
                        try {
                            selectedModules.put(i, keptModules.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    selectedAdapter.notifyDataSetChanged();

                }


            });

            return view;

        }


        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }

    /**
     * Feeds the lower grid from allModules; getCount follows that field, so the field must be
     * replaced before notifyDataSetChanged is called.
     */
    class AllModuleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allModules.length();
        }

        @Override
        public Object getItem(int position) {
           return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(thisActivity).inflate(
                    R.layout.bbs_griditem_all, null);
            final TextView tv_all_title = (TextView) view.findViewById(R.id.tv_all_title);
            ImageView img_all = (ImageView) view.findViewById(R.id.img_all);
            try {
                tv_all_title.setText
                        (allModules.getJSONObject(position).getString("f_description"));
                String picUrl = allModules.getJSONObject(position).getString("f_picurl");
                // Same image choice as the upper grid: no_pic for an empty f_picurl, else the
                // "bbs_" plus f_id drawable, else a download from f_picurl.
                if (picUrl.length() != 0) {

                    final Drawable drawable = AppUtils.getDrawableByName(thisActivity,"bbs_"+allModules.getJSONObject(position).optString("f_id"));

                    if (drawable!=null){
                        img_all.setImageDrawable(drawable);
                    }else{
                        AppUtils.loadImage(picUrl, img_all, null, 0);
                    }

                } else {
                    img_all.setImageResource(R.drawable.no_pic);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;

        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands both lists to the store as JSON text together with the keys onCreate reads. An
        // empty selection is written as "[]", not "none", so a later opening shows an empty
        // selection instead of restoring the defaults.
        storage
                .putString(selectedModules.toString(), "pLikeModule");
        storage.putString(allModules.toString(), "hidemodule");
    }

    @Override
    protected void onStop() {
        super.onStop();



    }

    @Override
    public void onBackClick() {

        // Both exits, this one and onBackPressed, refresh the index fragment before closing, so
        // the two back paths behave alike.
        BBSNewIndexFragment.instance.onRefresh();

        finish();
    }

    @Override
    public void onBackPressed() {
        BBSNewIndexFragment.instance.onRefresh();
        super.onBackPressed();
    }
}
