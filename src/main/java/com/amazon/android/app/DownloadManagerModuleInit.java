/*
 * Supplies a fresh single-entry list that registers AmazonDownloadManager as a vendor manager,
 * with null as the definition's first argument.
 */
package com.amazon.android.app;

import com.android.internal.BaseModuleInit;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerModuleInit extends BaseModuleInit {
    public List<VendorManagerDefinition> getVendorManagers() {
      ArrayList<VendorManagerDefinition> list = new ArrayList<>();
      list.add(new VendorManagerDefinition(null, AmazonDownloadManager.class));
      return list;
    }
}
