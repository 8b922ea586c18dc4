/*
 * Holds a vector of domain strings and an integer result, stored in tags 0 and 1. Both
 * serialization methods catch and print any exception instead of throwing it.
 */
package unnamed;

import java.util.Vector;

public final class DomainResponse extends JceStruct {
   private int result;
   private Vector domains;

   public DomainResponse() {
      this.domains = new Vector();
      this.result = 0;
   }

   public final boolean equals(Object other) {
      DomainResponse response = (DomainResponse)other;
      Vector ownDomains = this.domains;
      Vector otherDomains = response.domains;
      // Vector.equals compares the two vectors element by element and in order, and the result
      // codes must also match.
      return ownDomains.equals(otherDomains) && this.result == response.result;
   }

   public final String getClassName() {
      return "MTT.DomainRsp";
   }

   public final void writeTo(JceOutputStream writer) {
      try {
         writer.write(this.domains, 0);
         writer.write(this.result, 1);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void readFrom(JceInputStream reader) {
      try {
         this.domains = new Vector();
         // Sample element tells the reader which element type to decode.
         this.domains.addElement("");
         // Both tags are read as required. A failure is printed, and the fields keep whatever
         // values they had reached so far.
         this.domains = (Vector)reader.read(this.domains, 0, true);
         this.result = 0;
         this.result = reader.read(this.result, 1, true);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
