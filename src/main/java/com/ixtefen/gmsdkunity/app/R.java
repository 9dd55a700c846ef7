package com.ixtefen.gmsdkunity.app;

public final class R {
   private R() {}

   public static final class xml {
      public static int network_security_config = 2131886085;

      private xml() {}
   }
}
