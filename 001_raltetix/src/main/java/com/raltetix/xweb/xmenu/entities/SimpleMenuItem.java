/*
 * Menu item that can hold children, stored as the LINK row type, with flags for external and
 * target links. addChild and removeChild keep the parent links and path ids consistent, and
 * renameChildren rewrites descendant ids recursively. clone deep-copies the whole subtree.
 */
package com.raltetix.xweb.xmenu.entities;

import com.raltetix.xweb.xmenu.exception.InvalidMenuItemException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

import org.apache.log4j.Logger;
import org.hibernate.annotations.IndexColumn;

@Entity
@DiscriminatorValue("LINK")
public class SimpleMenuItem extends HibernateMappedMenuItem {
    private static final long serialVersionUID = 3412877453538006436L;

    private static final Logger logger_ = org.apache.log4j.Logger.getLogger(SimpleMenuItem.class);

    /**
     * Ordered children, stored through the PARENT column with a 1-based CHILD_INDEX. All
     * operations cascade, so saving or deleting this item does the same to its children.
     */
    private List children_;
    private boolean externalLink_ = false;
	private boolean targetLink_ = false;

	public SimpleMenuItem(String id, String title, String url) {
		super(id, title, url);
        children_ = new ArrayList();
	}

    public SimpleMenuItem() {
        super();
        children_ = new ArrayList();
    }

    @OneToMany(cascade = CascadeType.ALL, targetEntity = HibernateMappedMenuItem.class, fetch = FetchType.LAZY)
    @JoinColumn(name="PARENT")
    @IndexColumn(
			name = "CHILD_INDEX",
			base = 1,
			nullable = true
		)
    public List getChildren() {
        return children_;
    }

    public void setChildren(List children) {
        this.children_ = children;
    }

    /**
     * addChild leaves the child's own id unchanged, so callers set it first; renameChildren then
     * re-prefixes the descendants with it. This item also receives the child's groups before the
     * child is appended last.
     */
    public void addChild(HibernateMappedMenuItem child) throws InvalidMenuItemException{

        child.setParent(this);
        child.renameChildren();


        addPermissions(child.getPermissions(), false);
        getChildren().add(child);

    }

    /**
     * Reverse of addChild: the child's id falls back to getRelativeId(), so a later addChild needs
     * the full id set again.
     */
    public void removeChild(HibernateMappedMenuItem child){
        getChildren().remove(child);
		child.setParent(null);
		child.setId(child.getRelativeId());
    }

    protected void renameChildren() {
		// Both collections are replaced by copies holding the same elements before the loop runs.
		this.setChildren(new ArrayList(this.getChildren()));
		this.setPermissions(new HashSet(this.getPermissions()));

        for(int i=0; i< children_.size(); i++){
            HibernateMappedMenuItem child = (HibernateMappedMenuItem)children_.get(i);
            // A child with relative id r under id p becomes p + "/" + r and then renames its own
            // children the same way.
            child.setId(getId() + "/" + child.getRelativeId());

            child.renameChildren();
        }
    }

	@Column(name="EXTERNAL_LINK")
    public boolean isExternalLink() {
        return externalLink_;
    }

    public void setExternalLink(boolean externalLink) {
        this.externalLink_ = externalLink;
    }

	@Column(name="TARGET_LINK")
    public boolean isTargetLink() {
        return targetLink_;
    }

    public void setTargetLink(boolean targetLink) {
        this.targetLink_ = targetLink;
    }

    /**
     * Builds a new instance of the runtime class (a missing accessible no-arg constructor gives
     * CloneNotSupportedException) with the same id, fields and groups, and recursively cloned
     * children. cloneXMenu renames the copy afterwards.
     */
    public Object clone()throws CloneNotSupportedException {
        SimpleMenuItem item;
        try { item = getClass().newInstance(); } catch (Exception e) { throw new CloneNotSupportedException(e.getMessage()); }

        item.setId(this.getId());
        item.setTitle(this.getTitle());
        item.setIcon1(this.getIcon1());
        item.setIcon2(this.getIcon2());
        item.setLanguageId(getLanguageId());
        item.setMarked(this.isMarked());
        item.addPermissions(this.getPermissions());
        item.setEnabled(this.isEnabled());
        item.setUrl(this.getUrl());
        item.setTitle(this.getTitle());
        item.setExternalLink(this.isExternalLink());
        item.setTargetLink(this.isTargetLink());

        for(int i = 0; i < this.getChildren().size(); i++ ){
            HibernateMappedMenuItem child = (HibernateMappedMenuItem)this.getChildren().get(i);

            // A child whose add fails is logged at debug level and left out of the copy.
            try {
                item.addChild((HibernateMappedMenuItem)child.clone());
            } catch (InvalidMenuItemException e) {
                logger_.debug(e);
            }
        }

        return item;
    }

}
