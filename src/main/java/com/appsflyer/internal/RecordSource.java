/*
 * Declares a loadable, clearable source of stored records that can name records and test for a
 * value.
 */
package com.appsflyer.internal;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface RecordSource {
  @NotNull
  List<StoredRecord> getRecords();

  void clear();

  String getName(@NotNull StoredRecord record);

  void load();

  boolean contains(String value);
}
