package org.telegram.messenger.web;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}

        public static int large_sms_code = 2131231623;
        public static int left_sms = 2131231629;
        public static int menu_feature_gift = 2131231811;
        public static int menu_feature_sms = 2131231824;
        public static int menu_premium_main = 2131231868;
        public static int menu_sms_history = 2131231899;
        public static int permissions_sms = 2131232547;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher_sa = 2131558402;
        public static int icon_2_launcher_sa = 2131558406;
        public static int icon_3_launcher_sa = 2131558412;
        public static int icon_4_launcher_sa = 2131558415;
        public static int icon_5_launcher_sa = 2131558421;
        public static int icon_6_launcher_sa = 2131558427;
    }

    public static final class raw {

        private raw() {}

        public static int strings_discard = 2131624235;
    }

    public static final class string {

        private string() {}

        public static int SmsActiveSim = 2131745011;
        public static int SmsAirplaneMode = 2131745010;
        public static int SmsAllowInternational = 2131745009;
        public static int SmsCostsInfo = 2131745006;
        public static int SmsDeactivate = 2131745005;
        public static int SmsDeactivateMessage = 2131745004;
        public static int SmsDeactivateTitle = 2131745003;
        public static int SmsDescrRESULT_ERROR_NO_SERVICE = 2131745002;
        public static int SmsDescrRESULT_ERROR_RADIO_OFF = 2131745001;
        public static int SmsDescrRESULT_RIL_NETWORK_ERR = 2131745000;
        public static int SmsHistory = 2131744999;
        public static int SmsHistoryDateCountry = 2131744998;
        public static int SmsHistoryStatus = 2131744997;
        public static int SmsHistoryStatusFailure = 2131744996;
        public static int SmsHistoryStatusPending = 2131744995;
        public static int SmsHistoryStatusSuccess = 2131744994;
        public static int SmsHistorySubtitle = 2131744993;
        public static int SmsHistoryTitle = 2131744992;
        public static int SmsJobsErrorHintMessage = 2131744991;
        public static int SmsJobsErrorHintTitle = 2131744990;
        public static int SmsJobsMenu = 2131744989;
        public static int SmsJobsPremiumHintMessage = 2131744988;
        public static int SmsJobsPremiumHintTitle = 2131744987;
        public static int SmsLastGiftLink = 2131744986;
        public static int SmsNoSimMessage = 2131744985;
        public static int SmsNoSimTitle = 2131744984;
        public static int SmsNotificationSubtitle = 2131744983;
        public static int SmsNotificationTitle = 2131744982;
        public static int SmsOverview = 2131744981;
        public static int SmsPermissionText = 2131744980;
        public static int SmsPermissionTextPhoneSettings = 2131744979;
        public static int SmsPermissionTextSMSPhoneSettings = 2131744978;
        public static int SmsPermissionTextSMSSettings = 2131744977;
        public static int SmsPremiumActivated = 2131744976;
        public static int SmsPremiumActivatedText = 2131744975;
        public static int SmsPremiumActivatedText2 = 2131744974;
        public static int SmsPremiumActivatedTextUnknown = 2131744973;
        public static int SmsPremiumBenefits = 2131744972;
        public static int SmsRemaining = 2131744971;
        public static int SmsSelectSim = 2131744970;
        public static int SmsSentSince = 2131744969;
        public static int SmsStartDate = 2131744968;
        public static int SmsStatusDone = 2131744967;
        public static int SmsStatusDoneSubtitle = 2131744966;
        public static int SmsStatusFirst = 2131744965;
        public static int SmsStatusFirstSubtitle = 2131744964;
        public static int SmsStatusNoPermission = 2131744963;
        public static int SmsStatusNoPermissionSubtitle = 2131744962;
        public static int SmsStatusNoSim = 2131744961;
        public static int SmsStatusNoSimSubtitle = 2131744960;
        public static int SmsStatusSending = 2131744959;
        public static int SmsStatusSendingSubtitle_other = 2131744957;
        public static int SmsSubscribeAccept = 2131744956;
        public static int SmsSubscribeActivate = 2131744955;
        public static int SmsSubscribeActivateText = 2131744954;
        public static int SmsSubscribeFeature1Message_other = 2131744952;
        public static int SmsSubscribeFeature1Title = 2131744951;
        public static int SmsSubscribeFeature2Message = 2131744950;
        public static int SmsSubscribeFeature2Title = 2131744949;
        public static int SmsSubscribeFeature3Message = 2131744948;
        public static int SmsSubscribeFeature3Title = 2131744947;
        public static int SmsSubscribeMessage = 2131744946;
        public static int SmsSubscribeTitle = 2131744945;
        public static int SmsToS = 2131744943;
        public static int SmsTotalSent = 2131744942;
        public static int gcm_defaultSenderId = 2131689645;
        public static int google_api_key = 2131689649;
        public static int google_app_id = 2131689650;
        public static int google_crash_reporting_api_key = 2131689653;
        public static int google_storage_bucket = 2131689654;
        public static int project_id = 2131689697;
    }
}
