/*
 * Formatting and date helpers for display: relative "ago" labels, fixed-width duration strings,
 * calendar comparisons and day arithmetic, all based on the device's default time zone and
 * System.currentTimeMillis. Each method is static and builds its own SimpleDateFormat or Calendar
 * per call, so there is no shared state and no call order to keep.
 */
package com.lordara.lordara.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	
	public static String timeFormart(long millis) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm ", Locale.CHINA);
		String time = "yy-MM-dd HH:mm";
		return time;
	}
	
	/**
	 * Wraps both millisecond values in Dates and compares them as calendar days.
	 */
	public static boolean isSameDayOfMillis(final long ms1, final long ms2) {
		Date date1 = new Date(ms1);
		Date date2 = new Date(ms2);
	    return isSameDay(date1, date2);
	}
	
	public static boolean isSameDay(Date day1 ,Date day2){
		  // Compares year-month-day strings in the default time zone, so 23:59 and 00:01 on the
		  // next day differ even though two minutes apart.
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
		  String ds1=sdf.format(day1);
		  String ds2=sdf.format(day2);
		  
		  return ds1.equals(ds2);
	}
	
	/**
	 * Uses the absolute difference, so a future time also gets an "ago" label; e.g. 90,000 ms
	 * gives 1分钟前, and anything under 1,000 ms is shown as 1秒前 rather than 0.
	 */
	public static String getShowTime(Date ctime){
		String r="";
		if(ctime!=null){
			long nowtimelong=System.currentTimeMillis();
			long ctimelong=ctime.getTime();
			long result=Math.abs(nowtimelong-ctimelong);
			if(result<60000){
				long seconds=result/1000;
				if(seconds==0){
					seconds=1;
				}
				r=seconds+"秒前";
			}else if(result>=60000&&result<3600000){
				long minites=result/60000;
				r=minites+"分钟前";
			}else if(result>=3600000&&result<86400000){
				long hours=result/3600000;
				r=hours+"小时前";
			}else{
				// A day or more apart is shown as month, day and time without the year.
				SimpleDateFormat sdf=new SimpleDateFormat("MM月dd日 HH:mm");
				r=sdf.format(ctime);
			}
		}
		return r;
	}
	
	public static String getShowFeedInfoTime(Date ctime){
		String r="";
		if(ctime!=null){
			long nowtimelong=System.currentTimeMillis();
			long ctimelong=ctime.getTime();
			long result=Math.abs(nowtimelong-ctimelong);
			if(result<60000){
				long seconds=result/1000;
				if(seconds==0){
					seconds=1;
				}
				r=seconds+"秒前";
			}else if(result>=60000&&result<3600000){
				long minites=result/60000;
				r=minites+"分钟前";
			}else if(result>=3600000&&result<86400000){
				long hours=result/3600000;
				r=hours+"小时前";
			}else{
				// Same rules as getShowTime(Date) except that dates a day or more apart include
				// the year.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
				r=sdf.format(ctime);
			}
		}
		return r;
	}
	
	
	
	public static String getShowFeedTime(Date ctime){
		String r="";
		if(ctime!=null){
			long nowtimelong=System.currentTimeMillis();
			long ctimelong=ctime.getTime();
			long result=Math.abs(nowtimelong-ctimelong);
			if(result<60000){
				long seconds=result/1000;
				if(seconds==0){
					seconds=1;
				}
				r=seconds+"秒前";
			}else if(result>=60000&&result<3600000){
				long minites=result/60000;
				r=minites+"分钟前";
			}else if(result>=3600000&&result<86400000){
				long hours=result/3600000;
				r=hours+"小时前";
			}else{
				// Whole days, truncated; e.g. 3 days 5 hours gives 3天前.
				long days=result/86400000;
				r=days+"天前";
			}
		}
		return r;
	}
	
	
	
	/**
	 * Treats time as a duration, not a date; zero or negative gives "". Only the two largest units
	 * are shown, e.g. 3,725,000 ms gives 1小时2分 with the 5 seconds dropped.
	 */
	public static String getShowTime(long time){
		String r="";
		if(time>0){
			if(time<60000){
				long seconds=time/1000;
				r=seconds+"秒";
			}else if(time>=60000&&time<3600000){
				long minites=time/60000;
				long seconds=time%60000/1000;
				r=minites+"分"+(seconds>0?(seconds+"秒"):"");
			}else if(time>=3600000&&time<86400000){
				long hours=time/3600000;
				long minites=time%3600000/60000;
				r=hours+"小时"+(minites>0?(minites+"分"):"");
			}else{
				long days=time/86400000;
				long hours=time%86400000/3600000;
				r=days+"天"+(hours>0?(hours+"小时"):"");
			}
		}
		return r;
	}
	public static String getVideoShowTime(long time){
		String r="";
		if(time>0){
			if(time<60000){
				long seconds=time/1000;
				// Under a minute the seconds round up when the remainder exceeds 500 ms, so 59,600
				// ms becomes 60 and hits the 01:00 case below.
				if(time%1000>500){
					seconds=seconds+1;
				}
				if(seconds<10){
					r="00:0"+seconds;
				}else if(seconds==60){
					r="01:00";
				}else{
					r="00:"+seconds;
				}
				
			}else if(time>=60000&&time<3600000){
				long minites=time/60000;
				long seconds=time%60000/1000;
				// E.g. 65,000 ms gives 01:05; longer times truncate the seconds without rounding,
				// and a duration of a day or more returns "".
				r=(minites<10?("0"+minites):minites)+":"+(seconds<10?("0"+seconds):(seconds+""));
			}else if(time>=3600000&&time<86400000){
				long hours=time/3600000;
				long minites=time%3600000/60000;
				long seconds=time%3600000%60000/1000;
				r=(hours<10?("0"+hours):hours)+":"+(minites<10?("0"+minites):minites)+":"+(seconds<10?("0"+seconds):(seconds+""));
			}
		}
		return r;
	}
	
	public static String getYoujiVideoShowTime(long time){
		String r="";
		if(time>0){
			if(time<60000){
				long seconds=time/1000;
				if(time%1000>500){
					seconds=seconds+1;
				}
				if(seconds<10){
					r="00 : 0"+seconds;
				}else if(seconds==60){
					r="01 : 00";
				}else{
					r="00 : "+seconds;
				}
				// Prefixes a further hour field, so 5,000 ms gives 00 : 00 : 05, matching the
				// three-field form of the hour range.
				r="00 : "+r;
				
			}else if(time>=60000&&time<3600000){
				long minites=time/60000;
				long seconds=time%60000/1000;
				r=(minites<10?("0"+minites):minites)+" : "+(seconds<10?("0"+seconds):(seconds+""));
				r="00 : "+r;
			}else if(time>=3600000&&time<86400000){
				long hours=time/3600000;
				long minites=time%3600000/60000;
				long seconds=time%3600000%60000/1000;
				r=(hours<10?("0"+hours):hours)+" : "+(minites<10?("0"+minites):minites)+" : "+(seconds<10?("0"+seconds):(seconds+""));
			}
		}
		return r;
	}
	
	/**
	 * 数字转汉字
	 * 
	 * @param sign
	 * @return
	 */
	public static String formatDigit(int sign) {
		// Any value outside 1 to 12 falls through the switch and keeps the default 一.
		String month = "一";
		switch (sign) {
		case 1:
			month = "一";
			break;
		case 2:
			month = "二";
			break;
		case 3:
			month = "三";
			break;
		case 4:
			month = "四";
			break;
		case 5:
			month = "五";
			break;
		case 6:
			month = "六";
			break;
		case 7:
			month = "七";
			break;
		case 8:
			month = "八";
			break;
		case 9:
			month = "九";
			break;
		case 10:
			month = "十";
			break;
		case 11:
			month = "十一";
			break;
		case 12:
			month = "十二";
			break;
		}
		return month;
	}
	
	public static String getTimeLineDate(Date date){
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);
		int day=calendar.get(Calendar.DAY_OF_MONTH);
		int month=calendar.get(Calendar.MONTH)+1;
		// Day number followed by the Chinese month, e.g. 5 March gives 5三月.
		return day+formatDigit(month)+"月";
	}
	
	public static long getBeforeDaysMillis(int count){
		Calendar calendar=Calendar.getInstance();
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH);
		int day=calendar.get(Calendar.DATE);
		// Sets hour and minute to zero but keeps the current seconds and milliseconds; a negative
		// day is rolled into the previous month by the lenient Calendar.
		calendar.set(year, month, day-count, 0, 0);
		// Subtracts one more day, so count 0 gives the start of yesterday and count 1 the start of
		// the day before.
		long times=calendar.getTimeInMillis()-3600*1000*24;
		return times;
	}
	
	
	
	
	/**
	 * 获取两个日期相差的天数
	 * @param fDate
	 * @param oDate
	 * @return
	 */
	public static int daysOfTwo(Date fDate,Date oDate) {
        // Both dates are cut to midnight by formatting and reparsing, then the difference is
        // divided into whole days; it is positive when fDate is later. On a ParseException the
        // untruncated dates are used.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
			fDate=simpleDateFormat.parse(simpleDateFormat.format(fDate));
			oDate=simpleDateFormat.parse(simpleDateFormat.format(oDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
        long betweenDays=(fDate.getTime()-oDate.getTime())/(1000*3600*24);
        return (int)betweenDays;
    }

	
	/**
	 * 判断是否是免打扰时段
	 * @return
	 */
	public static boolean isDisturb(){
		Calendar calendar=Calendar.getInstance();
		int hour=calendar.get(Calendar.HOUR_OF_DAY);
		// True from 23:00 through 08:59, since hour 8 is included.
		return hour<=8||hour>=23;
	}
	
	
}
