/*
 * Reads an XML description of effects into lists grouped by effects type, and shows a list in an
 * adapter. parse walks the document; each <effects> element sets a current tag and effects type,
 * which every following <effect> element uses until the next <effects>. The attribute names are
 * turned into ints through reflection on the EffectType class. EffectAdapter, an inner class,
 * renders a list of beans as text rows.
 */
package com.lanranex.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import effect.EffectType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EffectList{
	
	private static final String TAG = "ZC_JAVA_EffectList";
	private static final boolean DEBUG = false;
	
	/**
	 * Inner, non-static class, so it is built through createEffectAdapter on an EffectList
	 * instance.
	 */
	public class EffectAdapter extends BaseAdapter{
		
		private Context mContect;
		private List<EffectBean> mEffects;
		private int mResourceId = 0;
		
		public EffectAdapter(Context context, int textViewResourceId, List<EffectBean> objects){
			this.mContect = context;
			this.mEffects = objects;
			this.mResourceId = textViewResourceId; 
			// A resource id of zero or less falls back to the platform single-choice list row.
			if(mResourceId <= 0){
				mResourceId = android.R.layout.simple_list_item_single_choice;
			}
		}
		
		@Override
		public int getCount() {
			return mEffects!=null?mEffects.size():0;
		}

		@Override
		public EffectBean getItem(int position) {
			if(mEffects !=null){
				return mEffects.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				LayoutInflater inflater = LayoutInflater.from(mContect);
				// The layout must contain a TextView with id android.R.id.text1, or getView fails
				// on the lookup.
				convertView = inflater.inflate(mResourceId, null);
			}
			TextView textView = convertView.findViewById(android.R.id.text1);
			// Example: pic name "p1" and name "n1" give the text "[p1],n1".
			textView.setText("[" + mEffects.get(position).getPicName() + "],"
				+ mEffects.get(position).getZHName());
			textView.setTextColor(Color.GRAY);
			return convertView;
		}
		
		
	}
	
	// effects grouped by effects type
	private Map<Integer,List<EffectBean>> mEffectMap = new HashMap<Integer,List<EffectBean>>();

	protected EffectList(){};
	
	private void addEffects(int effectstag, int effectstype, int type, String filename, String chname, String picname){
		EffectBean effect = new EffectBean(effectstag, effectstype , type, filename, chname, picname);
		addEffects(effect);
	}
	
	/**
	 * Appends to the effects-type group, creating that list on first use; duplicates are kept.
	 */
	private void addEffects(EffectBean effect){
		if(effect == null){
			return;
		}
		int effectstype = effect.getEffectsType();
		if(mEffectMap.containsKey(effectstype)){
			List<EffectBean> effects = mEffectMap.get(effectstype);
			effects.add(effect);
		}else{
			List<EffectBean> effects = new ArrayList<EffectBean>();
			effects.add(effect);
			mEffectMap.put(effectstype,effects);
		}
	}
	
	/**
	 * Returns null, not an empty list, for a type with no effects.
	 */
	protected List<EffectBean> getEffects(int type){
		return mEffectMap.get(type);
	}
	
	protected void clear(){
		mEffectMap.clear();
	}
	
	/**
	 * Does not clear earlier results, so a second parse appends to the groups unless clear is
	 * called first.
	 */
	protected void parse(InputStream inputStream) throws XmlPullParserException, IOException {
		Log.i(TAG,"[parse]");
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		
		String strTag;
		String strEffectsType;
		// An <effect> before any <effects> gets tag and effects type 0.
		int effectstag = 0;
		int effectstype = 0;
		int type = 0;
		String namespace = null;
		String typeName;
		String cfg;
		String ch_name;
		String pic_name;
		
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
				case  XmlPullParser.START_DOCUMENT: break;
				case  XmlPullParser.START_TAG:{
					if(parser.getName().equals("effects")){
						strTag = parser.getAttributeValue(namespace, "effects_tag");
						effectstag = getValueByName(EffectType.class, strTag);
						strEffectsType = parser.getAttributeValue(namespace, "effects_type");
						effectstype = getValueByName(EffectType.class, strEffectsType);
					}else if(parser.getName().equals("effect")){
						typeName = parser.getAttributeValue(namespace, "type_name");
						type = getValueByName(EffectType.class, typeName);
						cfg = parser.getAttributeValue(namespace, "cfg");
						ch_name = parser.getAttributeValue(namespace, "ch_name");
						pic_name = parser.getAttributeValue(namespace, "pic_name");
						addEffects(effectstag, effectstype, type, cfg, ch_name, pic_name);
					}
					break;
				}case XmlPullParser.END_TAG:{
					break;
				}
			}
			eventType = parser.next();
		}
	}
	
	
	/**
	 * Finds a declared int or Integer field of clazz whose name matches ignoring case and reads
	 * its static value; returns -1 for no match, a null name or an inaccessible field.
	 */
	private int getValueByName(Class clazz, String filedName){
		int value = -1;
		Field[] fs = clazz.getDeclaredFields();
		for(Field f : fs){
			String type = f.getType().toString();
			if(type.endsWith("int") || type.endsWith("Integer")){
				if( f.getName().equalsIgnoreCase(filedName) ){
					try {
						value = f.getInt(clazz);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						value = -1;
					}
					break;
				}
			}
		}
		return value;
	}
	
	protected EffectAdapter createEffectAdapter(Context context, List<EffectBean> effect, int textViewResourceId) {
		return new EffectAdapter(context, textViewResourceId, effect);
	}
}
