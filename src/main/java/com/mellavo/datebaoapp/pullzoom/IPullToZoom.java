package com.mellavo.datebaoapp.pullzoom;

import android.content.res.TypedArray;
import android.view.View;

/**
 *  Consists of protocol to control how to zoom the header view.
 */
public interface IPullToZoom<T extends View> {

  public boolean isPullToZoomEnabled();

  public boolean isParallax();

  public boolean isHideHeader();

  public boolean isZooming();

  public T getPullRootView();

  
  public View getHeaderView();

  
  public View getZoomView();

  
  /**
   * Applies this view's settings from the styled attributes it is given.
   */
  public void handleStyledAttributes(TypedArray typedArray);

}
