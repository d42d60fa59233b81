/*
 * Holds a default image URL and down-sampled variant URLs keyed by one integer size, and picks the
 * smallest variant that still covers a requested size scaled by a percentage, falling back to the
 * default. The key is read as the image's width when it is landscape and as its height otherwise,
 * and the other side is derived from the default width-to-height ratio. Custom serialization
 * writes a version number, the size fields and the map, but not the cached ratio.
 */
package com.albevio.dexter.android.walsworth.model;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.DownSamplesLinkDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DynamicSizedImageHref implements Serializable {

	private static final long serialVersionUID = 1L;

	public static String WIDTH = "width";
	public static String HEIGHT = "height";
	
	private String _defaultHref = null;
	private int _width = -1;
	private int _height = -1;
	/**
	 * A TreeMap keeps keys ascending, so getHrefForSize tries the smallest variants first.
	 */
	private Map<Integer, String> _downSampledList = new TreeMap<Integer, String>();
	private Float _ratio = null;
	
	public DynamicSizedImageHref(LinkDescriptor defaultImageDescriptor) {
		_defaultHref = defaultImageDescriptor.href;
		
		// Width and height are read only when both are present; otherwise both stay -1. A
		// non-numeric value makes parseInt throw NumberFormatException.
		if (defaultImageDescriptor.otherData != null
				&& defaultImageDescriptor.otherData.containsKey(WIDTH)
				&& defaultImageDescriptor.otherData.containsKey(HEIGHT)) {
			_width = Integer.parseInt((String) defaultImageDescriptor.otherData
					.get(WIDTH));
			_height = Integer.parseInt((String) defaultImageDescriptor.otherData
					.get(HEIGHT));
		}

		DownSamplesLinkDescriptor downSampleListDescriptor = defaultImageDescriptor.downSamplesDescriptor;

		if (downSampleListDescriptor != null
				&& !downSampleListDescriptor.downSamples.isEmpty()) {
			for (Map.Entry<Integer, String> downSample : downSampleListDescriptor.downSamples
					.entrySet()) {
				this._downSampledList.put(downSample.getKey(),
						downSample.getValue());
			}

		}
	}
	
    private void writeObject(ObjectOutputStream oos) throws IOException {
    	// Version number written ahead of the fields; readObject reads it back but does not act on
    	// it.
    	oos.writeLong(1L);
        oos.writeObject(_defaultHref);
        oos.writeInt(_width);
        oos.writeInt(_height);
        oos.writeObject(_downSampledList);
    }
    
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    	ois.readLong(); //Read object version.. not used yet
        // Fields must be read in the order writeObject wrote them. _ratio is not serialized, so it
        // stays null after reading and getImageRatio recomputes it.
        _defaultHref = (String) ois.readObject();
        _width = ois.readInt();
        _height = ois.readInt();
        _downSampledList = (TreeMap<Integer, String>) ois.readObject(); 
    }
    
	public String getDefaultHref() {
		return _defaultHref;
	}
	
	public String getHrefForSize(int requestedWidth, int requestedHeight, float optimizedPercent) {
		
		int optimizedWidth = Math.round(requestedWidth * optimizedPercent);
		int optimizedHeight = Math.round(requestedHeight * optimizedPercent);
		
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f", requestedWidth, requestedHeight, optimizedPercent);
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Looking for image with optimizedWidth: %d optimizedHeight %d", optimizedWidth, optimizedHeight);
		
		for (Map.Entry<Integer, String> downSample : _downSampledList.entrySet()) {
			// For a 1024x768 image the ratio is about 1.333; key 512 gives a 512x384 candidate.
			// For 768x1024 the ratio is 0.75 and key 512 gives 384x512.
			int candidateWidth = isImageLandscape() ? downSample.getKey() : (int)((float)downSample.getKey() * getImageRatio());
			int candidateHeight = isImageLandscape() ? (int)((float)downSample.getKey() / getImageRatio()) : downSample.getKey();
			// Requesting 800x600 at 0.5 looks for 400x300: key 256 (256x192) is rejected and key
			// 512 (512x384) is returned.
			if (candidateWidth >= optimizedWidth && candidateHeight >= optimizedHeight) {
				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", candidateWidth, candidateHeight);
				return downSample.getValue();
			} else {
				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", candidateWidth, candidateHeight);
			}
		}
		
		
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default.");
		// Reached when there are no variants or none covers the scaled size.
		return _defaultHref;
	}
	
	public List<String> getHrefsForAllSizes() {
		List<String> hrefs = new ArrayList<String>(_downSampledList.size() + 1); 
		// The default comes first, followed by the variants in ascending key order.
		hrefs.add(_defaultHref);
		
		hrefs.addAll(_downSampledList.values());
		
		return hrefs;
	}

	@Override
	public String toString() {
		String returnString = "Size : " + this._width + "x" + this._height
				+ "\nDefault : " + this._defaultHref;

		for (Map.Entry<Integer, String> downSample : this._downSampledList
				.entrySet()) {
			returnString = returnString.concat("\n" + downSample.getKey()
					+ " : " + downSample.getValue());
			
		}

		return returnString;
	}
	
	
	/**
	 * Computed once and cached; with an unknown size of -1x-1 the ratio is 1, so a variant's key
	 * is used for both sides.
	 */
	private float getImageRatio() {
		if (_ratio == null) {
			_ratio = 1f; 
			if (_width > 0 && _height > 0) {
				_ratio = (float)_width / (float)_height; 
			}
		}
		
		return _ratio;
	}
	
	private boolean isImageLandscape() {
		// Square images and unknown sizes count as not landscape, so their keys are read as
		// heights.
		return _width > _height;
	}
}
