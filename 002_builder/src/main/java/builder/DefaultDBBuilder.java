package builder;

import com.belraria.accounts.AccountManager;
import com.belraria.calendar.CalendarService;
import com.belraria.contacts.ContactsService;
import com.belraria.data.carriernetworksettings.CarNetSetsService;
import com.belraria.luna.scheduler.SchedulerService;
import com.belraria.mail.MailService;
import com.belraria.messaging.services.MessagingService;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Scope;

/**
 * This class is used to generate a default database with the default data
 * already applied.
 */
public class DefaultDBBuilder
{
	public static void main(String[] args)
	{
		System.out.println("Building default ActiveRecord database");
		createDefaultARDatabase();
		System.out.println("Done building default ActiveRecord database");
	}
	
	private static void createDefaultARDatabase()
	{
		// Rebuilds the database file from scratch; a failed delete is only logged, so the build
		// continues on whatever file remains.
		Database db = Database.getDatabase("PalmDatabase.db3");
		try
		{				
			db.delete();
		}
		catch (ActiveRecordException are)
		{
			System.out.println("AR Exception deleting database");
		}
		
		db.setCreatingAtBuildTime(true);
	
		// Default data setup runs inside this scope so it writes to the database; the scope is
		// left after flushing, or without flushing if setup fails.
		Scope scope = Scope.use(db);
		try
		{
			// Setup order is fixed; an exception stops the remaining services and the build
			// fails without flushing.
			AccountManager.setupAccountManager(true);
			MessagingService.setupDefaultData();
			ContactsService.setupDefaultData();
			CalendarService.setupDefaultData();
			CarNetSetsService.setupDefaultData();
			MailService.setupDefaultData();
            SchedulerService.setupDefaultData(); 
		}
		catch (ActiveRecordException are)
		{
			System.out.println("AR Exception creating database");
			scope.leave();
			throw new RuntimeException(are);
		}
		db.flush();
		scope.leave();
	}
}
