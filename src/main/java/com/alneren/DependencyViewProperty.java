/*
 * Declares a settings-free view property that can be added to every view type except
 * SingleJobView; newInstance always returns a fresh, empty instance.
 */
package com.alneren;

import hudson.Extension;
import hudson.model.View;
import hudson.model.ViewProperty;
import hudson.model.ViewPropertyDescriptor;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.export.ExportedBean;

@ExportedBean
public class DependencyViewProperty extends ViewProperty {

  @DataBoundConstructor
  public DependencyViewProperty() {}

  @Extension
  public static class Descriptor extends ViewPropertyDescriptor {

    @Override
    public String getDisplayName() {
      return Messages.DependencyViewProperty_DisplayName();
    }

    @Override
    public boolean isEnabledFor(View view) {
      // Matches DependencyViewAction's factory, which also skips SingleJobView.
      return !(view instanceof SingleJobView);
    }

    @Override
    public ViewProperty newInstance(View view) {
      return new DependencyViewProperty();
    }

  }

}
