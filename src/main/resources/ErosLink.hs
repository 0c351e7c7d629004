<?xml version="1.0" encoding="ISO-8859-1"?>
<helpset version="2.0">
  <title>ErosLink Help</title>
  <maps>
    <homeID>guide</homeID>
    <mapref location="ErosLink.jhm"/>
  </maps>
</helpset>
