// Stand-in for Jenkins core's hudson.model.TopLevelItem: an item held directly by Jenkins.
package hudson.model;

public interface TopLevelItem extends Item {
}
