/*
 * Answers the Android data binding framework's lookups for this package: binding objects by layout
 * id, layout ids by tag, and variable names by id. Both layout tables are created empty and are
 * never filled in this class, so layout lookups come back as 0 or null. Variable names come from
 * InnerBrLookup. collectDependencies hands the framework two more mappers to consult as well.
 */
package com.valbelia.sp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, and this table has no entries, so
    // localizedLayoutId is 0 and the method reaches return null for every layoutId.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  0:
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null here, before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  0:
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The map is empty, so every non-null tag also yields 0, the same result as a null tag.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids 0 to 18 map to the names declared in BR, for example 10 gives "qrCheck". SparseArray.get
    // returns null for any other id.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new jp.soltara.tixpluslib.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(19);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "blur");
      sKeys.put(2, "footer");
      sKeys.put(3, "fullscreen");
      sKeys.put(4, "gatePass");
      sKeys.put(5, "headerCell");
      sKeys.put(6, "mainCell");
      sKeys.put(7, "maincell");
      sKeys.put(8, "navigationBar");
      sKeys.put(9, "newCollectionCell");
      sKeys.put(10, "qrCheck");
      sKeys.put(11, "smartTicketList");
      sKeys.put(12, "stampCheck");
      sKeys.put(13, "subCell");
      sKeys.put(14, "ticketCell");
      sKeys.put(15, "ticketPage");
      sKeys.put(16, "ticketSubCell");
      sKeys.put(17, "vaccineUnlock");
      sKeys.put(18, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
