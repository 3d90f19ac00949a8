/*
 * Configures decryption of the source before conversion. When a cipher is chosen, it looks up the
 * password by its id and gives the table a Decrypter for that cipher and password. It also sets a
 * conversion type, where null means autodetect. The descriptor fills the cipher, password and type
 * drop-downs.
 */
package com.alneren.ops;

import com.alneren.PasswordUtils;
import com.alneren.TableConverter;
import com.alneren.TableManager;
import com.alneren.encryption.Decrypter;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.util.ListBoxModel;
import hudson.util.Secret;

import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundConstructor;

public class OpDecryptSource extends Op {

  public static final String id = "decrypt";

  public String cipher;
  public String passwordId;
  public String type;

  @DataBoundConstructor
  public OpDecryptSource(String cipher, String passwordId, String type) {
    this.cipher = cipher;
    this.passwordId = passwordId;
    // An empty type from the autodetect option is stored as null.
    this.type = StringUtils.isEmpty(type) ? null : type;
  }

  @Override
  public void accept(TableManager table) {
    // The "- none -" option submits an empty cipher, which makes the op do nothing and leaves the
    // conversion type and decrypter untouched.
    if (StringUtils.isEmpty(cipher)) return;

    Secret password = PasswordUtils.getPassword(passwordId);
    table.setConversionType(type);
    table.setDecrypter(new Decrypter(cipher, password));
  }

  @Extension
  public static class OpDescriptor extends Descriptor<Op> {

    @Override
    public String getDisplayName() {
      return "Decrypt Source";
    }

    public ListBoxModel doFillCipherItems() {
      ListBoxModel items = new ListBoxModel();
      items.add(new ListBoxModel.Option("- none -", ""));
      Decrypter.supportedCiphers().forEach(items::add);
      return items;
    }

    public ListBoxModel doFillPasswordIdItems() {
      return PasswordUtils.fillPasswordIdItems();
    }

    public ListBoxModel doFillTypeItems() {
      ListBoxModel items = new ListBoxModel();
      items.add(new ListBoxModel.Option("autodetect", ""));
      // Unlike the Convert Source list, the types appear unsorted, in the order they are returned.
      TableConverter.getConversionTypes().forEach(items::add);
      return items;
    }
  }
}
