package com.amazon.dcp.sso;

import com.amazon.identity.snds.api.ParcelableAccount;

interface ISessionUserChanger {
    ParcelableAccount[] removeSessionUsers(in ParcelableAccount[] accounts);
    ParcelableAccount[] changeSessionUsers(in ParcelableAccount[] accounts);
    ParcelableAccount[] addSessionUsers(in ParcelableAccount[] accounts);
    String[] addSessionUserDirectedIds(in String[] directedIds);
    String[] removeSessionUserDirectedIds(in String[] directedIds);
    String[] changeSessionUserDirectedIds(in String[] directedIds);
}
