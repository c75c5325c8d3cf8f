/*
 * Checks every license in the zero-serial config store once an hour, starting at the top of the
 * next hour. Each license in scope has its expiration date logged. Any license whose expiration
 * time has passed gets a system event and is saved back through the same config accessor.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import wc.utils.logging.logging;
import wc.utils.logging.loggingEvent;

public class LicenseExpirationTask extends TimerTask2 {
    private static String LOG_NAME = "LicenseExpirationTask";
    
    @Override
    public String getName(){
        return "License Expiration Timer Task";
    }

    @Override
    public Date getFirstDate(){
        // At 23:xx the next hour wraps to 0, and nextOccurrenceAtHour turns today's already-past
        // 00:00 into tomorrow's.
        int hourToRun = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if(hourToRun == 23){
            // This will roll over to next day
            hourToRun = 0;
        }else{
            hourToRun = hourToRun + 1;
        }
        return TimerTask2.nextOccurrenceAtHour(hourToRun);
    }

    @Override
    public long getRepeatDelay(){
        return TimerTask2.hoursToMillis(1);
    }

    @Override
    public void doTask(){
        for(LicenseInfo2 lic: ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).getLicenseStore().getLicenses()){
            // Licenses whose company id is -1 or whose status is 1 are skipped entirely.
            if(lic.getCompanyId() != -1 && lic.getStatus() != 1){
                if(logging.getInstance().pminReady()){
                    logging.getInstance().pmin(LOG_NAME, "doTask", "Company("+lic.getCompanyName()+") expiring ("+ new Date(lic.getExpirationDate())+")");
                }
                // Both values are epoch milliseconds; a license expiring exactly at this instant
                // is not yet handled.
                if(lic.getExpirationDate() < System.currentTimeMillis()) {
                    if(logging.getInstance().pminReady()){
                        logging.getInstance().pmin(LOG_NAME, "doTask", "Disabling Company("+lic.getCompanyName()+").");
                    }
                    loggingEvent.system(getName()+":Disabling Company("+lic.getCompanyName()+").");
                    ServiceLocator.getConfigAccessor(DeviceAddress.zeroSerial).saveLicense(lic);
                }
            }
        }
    }
}
