/*
 * Maps user and leader-check data to display values and resource ids: role, gender field ug,
 * names, avatar URL and icon type. Each helper accepts null and returns a fixed default, such as
 * "", -1, 0 or a default resource, instead of throwing.
 */
package com.lordara.lordara.utils;

import android.text.TextUtils;

import com.lordara.lordara.R;
import com.lordara.lordara.bean.LeaderCheckBean;
import com.lordara.lordara.model.User;

import java.util.List;

public class UserUtil {
	
	/**
	 * Only role 1 gets the teacher background; every other role, including unknown ones, gets
	 * white.
	 */
	public static int getUserHeadBgColorRes(int role){
		int colorResId=R.color.white;
		switch (role) {
		case 1:
			colorResId=R.color.user_teacher_bg_color;
			break;
		default:
			break;
		}
		return colorResId;
	}
	
	/**
	 * ug 0 or 1 picks a gender icon; null users and any other ug keep the man icon default.
	 */
	public static int getUserSexWhiteIcoRes(User user){
		int res=R.drawable.user_sex_man_ic;
		if(user!=null){
			int ug=getUg(user);
			if(ug==0){
				res=R.drawable.user_sex_man_ic;
			}else if(ug==1){
				res=R.drawable.user_sex_woman_ic;
			}
		}
		return res;
	}
	
	public static int getUserSexBlackIcoRes(User user){
		int res=R.drawable.bear_teacher_sex_man_ico;
		if(user!=null){
			int ug=getUg(user);
			if(ug==0){
				res=R.drawable.bear_teacher_sex_man_ico;
			}else if(ug==1){
				res=R.drawable.bear_teacher_sex_woman_ico;
			}
		}
		return res;
	}
	
	
	/**
	 * Any role other than 1, and a null bean, collapse to 0.
	 */
	public static int getUserRole(LeaderCheckBean leaderCheckBean){
		int role=0;
		if(leaderCheckBean!=null){
			switch (leaderCheckBean.getRole()) {
			case 1:
				role=1;
				break;
			default:
				break;
			}
		}
		return role;
	}
	
	public static int getUserRole(User user){
		int role=0;
		if(user!=null){
			switch (user.role) {
			case 1:
				role=1;
				break;
			default:
				break;
			}
		}
		return role;
	}
	
	/**
	 * Prefers fal when it is non-empty and falls back to un.
	 */
	public static String getUserName(User user){
		String userName="";
		if(user!=null){
			if(TextUtils.isEmpty(user.fal)){
				userName=user.un;
			}else{
				userName=user.fal;
			}
		}
		return userName;
	}
	
	public static String getRealUserName(User user){
		String userName="";
		if(user!=null){
			userName=user.un;
		}
		return userName;
	}
	
	public static String getUsd(User user){
		String usd="";
		if(user!=null){
			usd=user.usd;
		}
		return usd;
	}
	
	public static String getIu(User user){
		String iu="";
		if(user!=null){
			iu=user.iu;
			// The literal "abc" in iu is returned as "".
			if(TextUtils.equals("abc", iu)){
				iu="";
			}
		}
		return iu;
	}
	
	/**
	 * Null users and ug values other than 0 or 1 get "head".
	 */
	public static String getSamallIuType(User user){
		
		String type="head";
		if(user!=null){
			int ug=getUg(user);
			if(ug==0){
				type="manSmall";
			}else if(ug==1){
				type="womanSmall";
			}
		}
		return type;
	}
	
	/**
	 * -1 marks a null user, so callers comparing against 0 or 1 fall into their defaults.
	 */
	public static int getUg(User user){
		int ug=-1;
		if(user!=null){
			ug=user.ug;
		}
		return ug;
	}
	
	public static int getIsf(User user){
		int isf=-1;
		if(user!=null){
			isf=user.isf;
		}
		return isf;
	}
	
	
	
	/**
	 * Returns the first bean whose leader id equals ui, or null when the list is null, ui is empty
	 * or none match.
	 */
	public static LeaderCheckBean getLeaderCheckBean(List<LeaderCheckBean> leaderCheckBeans,String ui){
		LeaderCheckBean leaderCheckBean=null;
		if(leaderCheckBeans!=null&&!TextUtils.isEmpty(ui)){
			for (LeaderCheckBean checkBean : leaderCheckBeans) {
				if(TextUtils.equals(checkBean.getLeader_id(), ui)){
					leaderCheckBean=checkBean;
					break;
				}
			}
		}
		return leaderCheckBean;
	}
	
	
	
	public static int getUserHeadSmallIcoRes(int role){
		// Returns a colour resource id when role is not 1 and a drawable id when it is, so callers
		// receive either kind.
		int colorResId=R.color.transparent;
		switch (role) {
		case 1:
			colorResId=R.drawable.user_teacher_small_ico;
			break;
		default:
			break;
		}
		return colorResId;
	}
}
