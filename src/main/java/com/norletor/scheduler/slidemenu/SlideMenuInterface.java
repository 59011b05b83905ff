/*
 * Nests a listener interface whose single callback receives one SlideMenu.SlideMenuItem.
 */
package com.norletor.scheduler.slidemenu;

public interface SlideMenuInterface {

    public interface OnSlideMenuItemClickListener {

        void onSlideMenuItemClick(SlideMenu.SlideMenuItem item);

    }
}
