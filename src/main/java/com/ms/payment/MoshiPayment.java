/*
 * Static entry point for in-app payments. init reads pay settings from an asset, builds an
 * MMPurchase from them and keeps it as the single backend. startPay allows one payment at a time:
 * it stores the item code and Lua callback on the backend, then starts the purchase on the UI
 * thread. The asset holds XML with its bytes transformed. getPayInfoData restores the bytes, and
 * payInfoInit parses them into payInfo (top-level fields) and payItemInfo (per-item fields keyed
 * by paycode).
 */
package com.ms.payment;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MoshiPayment 
{
	private static Context m_sContext;
	private static HashMap<String,String> payInfo;
	private static HashMap<String,HashMap<String,String>> payItemInfo;
	private static MoshiPurchase m_sPurchase;
	
	/**
	 * Must run before any other method here, since they all rely on m_sContext, the parsed maps or
	 * m_sPurchase.
	 */
	public static void init(Context context,MoshiPaymentListener listener)
	{
			m_sContext = context;
			payInfoInit();
			
			m_sPurchase = new MMPurchase(context,payInfo,listener);
	}
	public static HashMap<String,String> getPayInfo()
	{
		return payInfo;
	}
	public static HashMap<String,HashMap<String,String>> getPayItemInfo()
	{
		return payItemInfo;
	}
	
	/**
	 * Returns false and starts nothing when the backend reports itself busy, which for MMPurchase
	 * includes not yet initialised. The Lua callback is then released at once, because no result
	 * will ever call it.
	 */
	public static boolean startPay(final String payCode,int callback)
	{
		boolean result = false;
		if(!m_sPurchase.isInPay())
		{
			m_sPurchase.callbackFun = callback;
			m_sPurchase.itemCode = payCode;
			((Activity)m_sContext).runOnUiThread(new Runnable()
			{
				@Override  
				public void run()
				{ 
					m_sPurchase.startPay(payItemInfo.get(payCode));
				}
			});
			result = true;
		}
		else
		{
			Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
		}
		
		
		return result;
	}

	
	public static void onPause()
	{
		m_sPurchase.onPause();
	}

	public static void onResume()
	{
		m_sPurchase.onResume();
	}
	public static void onDestroy()
	{
		m_sPurchase.onDestroy();
	}
	
	/**
	 * Reads the whole asset, using available() as its size, and swaps the high and low four bits
	 * of each byte: 0x3C becomes 0xC3, and 0xF0 becomes 0x0F. Returns null if opening or reading
	 * throws an IOException.
	 */
	public static ByteBuffer getPayInfoData(String fileName)
	{
		ByteBuffer retBuf = null;
		try {  
			InputStream is = m_sContext.getAssets().open(fileName);    
			byte[] buffer = new byte[is.available()];  
			is.read(buffer);  
			for(int i=0;i<buffer.length;i++)
				buffer[i] = (byte)(((buffer[i] &  0x0f) << 4)|((buffer[i] & 0xf0)>>4));

			
			retBuf = ByteBuffer.allocate(buffer.length);
			retBuf.put(buffer);
			return retBuf;
		} catch (IOException e1) {  
			e1.printStackTrace();  
		} 
		
		return retBuf;
	}
	
	public static void payInfoInit()
	{
	    //获取XML内容
		try
		{
			String payFile = "MoshiPayInfo.bin";
			byte[] buffer = MoshiPayment.getPayInfoData(payFile).array();

			InputStream inputStream  = new ByteArrayInputStream(buffer);
			//获取DOM解析器工厂
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it, and never expand entities
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(inputStream);
			Element root = dom.getDocumentElement();
			// Walks only the root's direct children. A payList element is expanded into
			// payItemInfo, any other element's text becomes a payInfo entry named after its tag,
			// and non-element nodes are skipped. A repeated tag keeps its last value.
			Node node  = root.getFirstChild();
			// Both maps are rebuilt on each call, so an earlier parse is discarded.
			payInfo = new HashMap<String,String>();
			payItemInfo = new HashMap<String,HashMap<String,String>>();
			//循环遍历
			while(node!=null)
			{
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					if(node.getNodeName().equalsIgnoreCase("payList"))
					{
						payItemInfoInit(node);
					}
					else
					{
						payInfo.put(node.getNodeName(), node.getTextContent());
					}
				}
				node = node.getNextSibling();
			}
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化计费信息
	 */
	public static void payItemInfoInit(Node node)
	{
		// Each element child of payList is one item: its element children become name-to-text
		// pairs, and the text of the child named paycode (any case) becomes the item's key. Items
		// lacking a paycode child all share one default key and overwrite each other, as do items
		// with equal codes.
		NodeList nodePayItemList =  node.getChildNodes();
		for(int i=0;i<nodePayItemList.getLength();i++)
		{
			Node nodePayItem = nodePayItemList.item(i);
			if(nodePayItem.getNodeType() == Node.ELEMENT_NODE)
			{
				String itemCode="";
				HashMap<String,String> itemInfo = new HashMap<String,String>();
				NodeList  payItemAttrList = nodePayItem.getChildNodes();
				for(int j=0;j<payItemAttrList.getLength();j++)
				{
					Node payItemAttr= payItemAttrList.item(j);
					if(payItemAttr.getNodeType() == Node.ELEMENT_NODE)
					{
						itemInfo.put(payItemAttr.getNodeName(), payItemAttr.getTextContent());
						if(payItemAttr.getNodeName().equalsIgnoreCase("paycode"))
						{
							itemCode = payItemAttr.getTextContent();
						}
					}
				}
				payItemInfo.put(itemCode, itemInfo);
			}
		}
	}
	public static MoshiPaymentListener getPurchaseListener()
	{
		return m_sPurchase.m_listener;
	}

	/**
	 * MMPurchaseActivity uses this to reach the backend's billing listener.
	 */
	public static MoshiPurchase getPurchase()
	{
		return m_sPurchase;
	}
}
