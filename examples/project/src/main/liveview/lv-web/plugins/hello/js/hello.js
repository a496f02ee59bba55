console.log("hello plugin");
